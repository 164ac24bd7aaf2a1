/*
 * Implements the inner node of a copy-on-write tree that stores a large list, where each slot
 * holds a child page and the node's size is the sum of its children's sizes. Reads and writes find
 * the child that covers a position with indexOf, whose result packs the child slot and that
 * child's starting offset into one long, and then pass the position on relative to that child. A
 * change never edits a shared node: add, remove, set and split build new nodes through instance,
 * which marks them dirty, fill their slots and call barrier, and the caller keeps the returned
 * page as the new subtree. save, clean and offlineOnIdle run recursively and share the m_Flushing
 * state, so a node can be dropped from memory only after it has been saved and not changed since.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.array.BigArray;
import com.norsato.tern.array.slice.Slice;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.List;

/**
 * 树的节点，由指向下一层子节点的索引组成
 */
public class NodePage<E> extends Slice<Page<E>> implements Page<E> {
    /**
     * Cached element count of the whole subtree; 0 makes bigSize sum the children again and store
     * the result.
     */
    protected long m_Size;
    /**
     * Number of slots in use; sliceSize reports it, so it bounds every slot loop.
     */
    protected int m_NodeSize;
    /**
     * isDirty and clean compare this with == against the "*" literal and against m_Id, so it must
     * hold those very objects.
     */
    volatile String m_Flushing;// "*"表示待持久化，保存后为id，清理后为null
    /**
     * Identifier returned by the persister; an empty id stops clean and offlineOnIdle from
     * releasing the node.
     */
    protected String m_Id;
    /**
     * Ticker value of the last access; offlineOnIdle multiplies the elapsed ticks by the ticker
     * period and compares the result with the idle seconds.
     */
    protected int m_LastAccess;

    /**
     * 由子节点列表构建
     */
    public NodePage(List<Page<E>> pages, String id) {
        m_Id = id;
        m_NodeSize = pages.size();
        m_Size = 0;
        for (int i = 0; i < m_NodeSize; i++) {
            final Page<E> p = pages.get(i);
            sliceSet(i, p);
            m_Size += p.bigSize();
        }
        // Nodes built here leave m_Flushing null, so they do not report dirty, unlike nodes built
        // through instance.
        lastAccess();
    }

    /**
     * Sets only the counts and leaves m_Flushing null and m_LastAccess zero; instance adds the
     * dirty mark and the access time.
     */
    protected NodePage(long size, int nodeSize) {
        m_Size = size;
        m_NodeSize = nodeSize;
    }

    public int getNodeSize() {
        return m_NodeSize;
    }

    /**
     * Counts this node's slots plus the counts that NodePage and RemovablePage children report for
     * themselves, so a subtree of two leaves under one node gives 2.
     */
    public int getNodeCount() {
    	int count = getNodeSize();
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            if (node instanceof NodePage) {
            	count += ((NodePage)node).getNodeCount();
            }else if (node instanceof RemovablePage) {
            	count += ((RemovablePage) node).getNodeCount();
            }
        }
        return count;
    }

    /**
     * Adds one level for this node and starts max at one level beyond that. For example, a root
     * called with 0 moves to 1, starts max at 2, and returns a child's larger answer when there is
     * one.
     */
    @Override
    public int getNodeHeight(int baseHeight) {
    	baseHeight++;
    	int max = baseHeight + 1;
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            int d = node.getNodeHeight(baseHeight);
            if (d > max) {
            	max = d;
            }
        }
        return max;
    }

    /**
     * Sums what the children report as cached; offlineOnIdle compares this before and after
     * releasing pages to find how much was freed.
     */
    @Override
    public long getCached() {
        long count = 0;
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            count += node.getCached();
        }
        return count;
    }

    @Override
    public int size() {
        return (int) bigSize();
    }

    /**
     * Walks the children and adds up their sizes. For sizes 10 and 20, index 15 lands in slot 1 at
     * offset 10 and gives (1<<48)|10. Returns -1 for a negative index or for one at or beyond the
     * total.
     */
    private final long indexOf(long index) {
        Page<E> node = null;
        long offset = 0;
        for (int i = 0; i < getNodeSize(); i++) {
            node = sliceGet(i);
            if (index < offset) return -1;
            if (index < offset + node.bigSize()) return ((0xFFFFL & i) << 48) | offset;
            offset += node.bigSize();
        }
        return -1;
    }

    /**
     * These two helpers unpack indexOf's result: the low 48 bits are the offset and the high 16
     * bits are the slot.
     */
    private final long getOffset(long found) {
        return found & 0xFFFFFFFFFFFFL;
    }

    private final int getNodeIndex(long found) {
        return (int) ((found >> 48) & 0xFFFF);
    }

    @Override
    public E get(int index) {
        return get((long) index);
    }

    /**
     * Copy-on-write insert. The position is passed to the covering child, the child's result goes
     * into a copy of this node one element larger, and the whole new node is returned.
     */
    @Override
    public Page<E> add(long index, E value) {
        if (index < 0 || index > bigSize()) throw new IndexOutOfBoundsException(index + " over " + bigSize());
        // For an empty node, the value goes into its single child, or into a fresh EmptyPage when
        // there are no slots, without using the scan below.
        if (0 == bigSize()) {
            if (1 == m_NodeSize) {
                final NodePage<E> cow = instance(0, 1);
                Page<E> node = sliceGet(0);
                node = node.add(0L, value);
                cow.sliceSet(0, node);
                cow.barrier();
                return cow;
            } else if (0 == m_NodeSize) {
                final NodePage<E> cow = instance(1, 1);
                Page<E> node = EmptyPage.empty();
                node = node.add(0L, value);
                cow.sliceSet(0, node);
                cow.barrier();
                return cow;
            }
        }
        int found = -1;
        Page<E> node = null;
        long offset = 0, last = 0;
        // Stops at the first child whose range contains index; offset keeps that child's start.
        // With sizes 5 and 5, index 7 gives slot 1, offset 5 and a child index of 2.
        for (int i = 0; i < getNodeSize(); i++) {
            offset =last;
            node = sliceGet(i);
            if (index < offset) return null;
            last =offset + node.bigSize();
            if (index < last) {
                found = i;
                break;
            }
        }
        // An append at the end matches no child; the loop has run through every child, so offset
        // already holds the last child's start and the value goes at that child's end.
        if (0 > found) {
            if (bigSize() != index) throw new IndexOutOfBoundsException(index + " not in " + bigSize());
            found = m_NodeSize - 1;// 正好插入在最后一个子节点的末尾
        }
        index -= offset;
        Page<E> ret = node.add(index, value);
        // The child is full. It is split, the value goes into the half that best(index) picks, and
        // both halves take the child's place, which needs one more slot.
        if (EmptyPage.needExpand() == ret) {
            if (m_NodeSize >= sliceMaxSize()) return EmptyPage.needExpand();// expand-up
            final NodePage<E> cow = instance(m_Size + 1, m_NodeSize + 1);
            // When page2 is chosen, the index is made relative to page2 by subtracting page1's
            // size.
            final SplitResult<E> slitting = node.split(index);
            Page<E> p1, p2;
            if (slitting.best(index) == slitting.page1) {
                p1 = slitting.page1.add(index, value);
                p2 = slitting.page2;
            } else {
                p1 = slitting.page1;
                p2 = slitting.page2.add(index - slitting.page1.bigSize(), value);
            }
            replaceOnCopy(cow, found, p1, p2);
            cow.barrier();
            return cow;
        } else {
            node = ret;
            final NodePage<E> cow = instance(m_Size + 1, m_NodeSize);
            setOnCopy(cow, found, node);
            cow.barrier();
            return cow;
        }
    }

    /**
     * Copy-on-write removal of count elements starting at index. It returns the new subtree, which
     * may be a single child or an empty page instead of a node.
     */
    @Override
    public Page<E> remove(long index, long count) {
        if (index < 0 || index >= bigSize()) throw new IndexOutOfBoundsException(index + " over " + bigSize());
        final long found = indexOf(index);
        if (0 > found) throw new IndexOutOfBoundsException(index + " not in " + bigSize());
        if (count + index > bigSize()) throw new IndexOutOfBoundsException(
                (count + index) + " over size[" + bigSize() + "]");
        if (count < 1) throw new IllegalArgumentException("count不能小于1：" + count);
        // Removing everything gives an empty page and keeps no node.
        if (bigSize() == count) return EmptyPage.empty();
        final int nodeBegin = getNodeIndex(found);// 起始的节点序号
        Page<E> first = sliceGet(nodeBegin);
        final long offsetFirst = getOffset(found);// 第一条索引位置
        // Fast path for a single element: only one child changes.
        if (1 == count) {
            first = first.remove(index - offsetFirst, count);
            if (0 == first.bigSize()) {
                // When one of two children becomes empty, the other child is returned directly,
                // which removes a level from the tree.
                if (2 == m_NodeSize) return sliceGet(nodeBegin == 0 ? 1 : 0);
                final NodePage<E> cow = instance(m_Size - 1, m_NodeSize - 1);
                removeOnCopy(cow, nodeBegin);
                return cow;
            } else {
                final NodePage<E> cow = instance(m_Size - 1, m_NodeSize);
                setOnCopy(cow, nodeBegin, first);
                cow.barrier();
                return cow;
            }
        }
        // For a range, children before the range are kept, the first and last children are
        // trimmed, whole children between them are dropped, and later children are kept. With
        // sizes 10, 10 and 10, index 5 and count 20, the result has children of sizes 5 and 5.
        final long end = index + count;
        final long foundEnd = indexOf(end - 1);// 找到end位置
        if (0 > foundEnd) {
            throw new IndexOutOfBoundsException(
                    (index + count - 1) + " unexpected not found[" + bigSize() + "]");
        }
        final int nodeEnd = getNodeIndex(foundEnd);// 最后一个节点序号
        // The copy is given the largest slot count that can be needed; the real count is set once
        // the slots are filled.
        final long size = bigSize() - count;// 新的大小和新的节点
        int nodes = m_NodeSize - (nodeEnd - nodeBegin);
        final NodePage<E> cow = instance(size, nodes + 1);
        int i = 0;
        nodes = 0;
        for (i = 0; i < nodeBegin; i++) {
            cow.sliceSet(nodes++, sliceGet(i));
        }
        // 处理最前面
        if (offsetFirst != index || count < first.bigSize()) {
            // The first child is kept only if part of it remains. The index is made relative to
            // that child, and when the range runs past its end, only its tail from index onward is
            // removed.
            index -= offsetFirst;
            if (index + count > first.bigSize()) {
                int trim = (int) (first.bigSize() - index);
                first = first.remove(index, trim);
            } else {
                first = first.remove(index, count);
            }
            cow.sliceSet(nodes++, first);
        }
        // When the range starts and ends in the same child, that child was handled above.
        if (nodeEnd > nodeBegin) {// 中间不处理,只处理end
            final long offsetLast = getOffset(foundEnd);// 最后一个节点位置
            // count becomes the number of elements to cut from the start of the last child; a last
            // child removed whole is left out.
            count = end - offsetLast;
            if (count > 0) {
                Page<E> last = sliceGet(nodeEnd);
                if (count != last.bigSize()) {
                    last = last.remove(0L, count);
                    cow.sliceSet(nodes++, last);
                }
            }
        }
        final int start = nodeEnd + 1;
        for (i = start; i < m_NodeSize; i++) {
            cow.sliceSet(nodes++, sliceGet(i));
        }
        // Drops the unused slots reserved earlier so that sliceSize matches what was filled.
        cow.m_NodeSize = nodes;
        // A node left with one child is replaced by that child.
        if (1 == cow.getNodeSize()) {
            return cow.sliceGet(0);
        }
        cow.barrier();
        return cow;
    }

    /**
     * Replaces one element in the covering child and puts the new child into a same-sized copy, so
     * every node on the path to it is copied.
     */
    @Override
    public Page<E> set(long index, E value) {
        if (index < 0 || index >= bigSize()) throw new IndexOutOfBoundsException(index + " over " + bigSize());
        final long found = indexOf(index);
        if (0 > found) throw new IndexOutOfBoundsException(index + " not in " + bigSize());
        final long offset = getOffset(found);
        final int pos = getNodeIndex(found);
        Page<E> node = sliceGet(pos);
        node = node.set(index - offset, value);
        final NodePage<E> cow = instance(m_Size, m_NodeSize);
        setOnCopy(cow, pos, node);
        cow.barrier();
        return cow;
    }

    /**
     * 变异,若子节点未变化则返回this
     */
    @Override
    public Page<E> update(long index, E value) {
        if (index < 0 || index >= bigSize()) throw new IndexOutOfBoundsException(index + " over " + bigSize());
        final long found = indexOf(index);
        if (0 > found) throw new IndexOutOfBoundsException(index + " not in " + bigSize());
        final long offset = getOffset(found);
        final int pos = getNodeIndex(found);
        Page<E> node = sliceGet(pos);
        Page<E> ret = node.update(index - offset, value);
        if (ret == node) {// 子节点未变化，标记为待持久化
            m_Flushing = "*";
            return this;
        }
        // The child returned a new page, so this node is copied instead of being changed in place.
        final NodePage<E> cow = instance(m_Size, m_NodeSize);
        setOnCopy(cow, pos, ret);
        cow.barrier();
        return cow;
    }

    /**
     * Splits this node into two nodes of equal height so that a parent can take both in place of
     * this one.
     */
    @Override
    public SplitResult<E> split(long index) {
        // A full node being appended to keeps all its slots as page1; page2 is an empty page
        // wrapped to the same height.
        if (m_NodeSize >= sliceMaxSize() && index >= bigSize()) {
            Page<E> page2 = EmptyPage.empty();
            page2 = balance(page2);
            return new SplitResult<E>(this, page2);
        }
        final long found = indexOf(index);
        if (0 > found) throw new IndexOutOfBoundsException(index + " not in " + bigSize());
        int pos = getNodeIndex(found);
        pos = calcSplitPosition(pos, m_NodeSize);
        // The halves are built with size 0, so their first bigSize call sums the shared children.
        final NodePage<E> page1 = instance(0, pos);
        copyTo(page1, 0, 0, pos);
        final NodePage<E> page2 = instance(0, m_NodeSize - pos);
        copyTo(page2, pos, 0, getNodeSize() - pos);
        page1.barrier();
        page2.barrier();
        return new SplitResult<E>(page1, page2);
    }

    /**
     * Wraps node in parents that each have one slot until it is as tall as this node; each wrap
     * adds one level to getNodeHeight.
     */
    private Page<E> balance(Page<E> node) {
        int height = getNodeHeight(0);
        for (int i = node.getNodeHeight(0); i < height; i++) {
            final NodePage<E> nodes = instance(0, 1);
            nodes.sliceSet(0, node);
            node = nodes;
        }
        return node;
    }

    /**
     * 扩容，当前节点不能再插入
     * 
     * @param node
     *            当前待扩容的节点
     * @param index
     *            超过node的索引
     * @param value
     *            要插入的值
     */
    public static <E> Page<E> expand(Page<E> node, long index, E value) {
        // For an append to a NodePage, this builds a new root with two slots: the old node and a
        // one-element page raised to the same height, so the tree grows one level.
        if (node.bigSize() == index && node instanceof NodePage<?>) {// add to end
            final NodePage<E> nodes = (NodePage<E>) node;
            final NodePage<E> cow = instance(node.bigSize() + 1, 2);
            cow.sliceSet(0, nodes);
            node = EmptyPage.empty();
            node = node.add(0L, value);
            node = nodes.balance(node);
            cow.sliceSet(1, node);
            cow.barrier();
            return cow;
        } else {
            // In every other case, node gets a parent with one slot. That parent's add can then
            // split node into a second slot, because the parent has room.
            final NodePage<E> cow = instance(node.bigSize(), 1);
            cow.sliceSet(0, node);
            node = cow.add(index, value);
            return node;
        }
    }

    @Override
    public String toString() {
        final StringBuilder ret = new StringBuilder("{");
        ret.append("id:").append(getId()).append(",");
        ret.append("size:").append(bigSize()).append(",");
        ret.append("height:").append(getNodeHeight(0)).append(",");
        ret.append("nodes:").append(getNodeCount()).append(",");
        ret.append("dirty:").append(isDirty()).append(",");
        ret.append("idel:").append((_Ticker.getTicker() - m_LastAccess)).append("}");
        return ret.toString();
    }

    @Override
    protected int sliceSize() {
        return m_NodeSize;
    }

    /** internal use */
    public static <E> NodePage<E> instance(long size, int nodeSize) {
        // Every node made here is dirty from the start, so save persists it.
        NodePage<E> ins = new NodePage<E>(size, nodeSize);
        ins.m_Flushing = "*";
        ins.lastAccess();
        return ins;
    }

    /**
     * Lazily computes the size of a node that was created with size 0 and caches it.
     */
    @Override
    public long bigSize() {
        long size = m_Size;
        if (0 == size && m_NodeSize > 0) {
            for (int i = getNodeSize() - 1; i >= 0; i--) {
                Page<E> node = sliceGet(i);
                size += node.bigSize();
            }
            m_Size = size;
            return size;
        } else {
            return size;
        }
    }

    @Override
    public E get(long index) {
        // A node with no slots returns null for every index instead of throwing.
        if (getNodeSize() == 0) return null;
        final long found = indexOf(index);
        if (0 > found) throw new IndexOutOfBoundsException(index + " not in " + bigSize());
        // Refreshes the access time so that offlineOnIdle does not treat this node as idle.
        lastAccess();
        final long offset = getOffset(found);
        final int pos = getNodeIndex(found);
        Page<E> node = sliceGet(pos);
        return node.get(index - offset);
    }

    @Override
    public boolean isDirty() {
        if ("*" == m_Flushing) return true;
        return false;
    }

    @Override
    public String getId() {
        return m_Id;
    }

    /**
     * Persists the subtree. Dirty children are saved first and then this node. Returns the number
     * of pages written, counting this node.
     */
    @Override
    public int save(final PagePersister<E> di, final boolean top) throws IOException {
        int ret = 0;
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            if (!node.isDirty()) continue;
            ret += node.save(di, false);
        }

        // Storing the new id in both fields clears the dirty mark and lets clean succeed until the
        // node changes again.
        final String id = di.save(this, top);
        m_Id = id;
        m_Flushing = id;
        ret++;
        return ret;
    }

    @Override
    public boolean clean() {
        // Refuses without an id, or when m_Flushing holds something other than null or this id,
        // such as "*". Succeeds only when every child also succeeds.
        if (Misc.isEmpty(m_Id) || (null != m_Flushing && m_Flushing != m_Id)) return false;
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            if (!node.clean()) return false;
        }
        m_Flushing = null;
        return true;
    }

    public Page<E> getPage(int index) {
        return sliceGet(index);
    }

    public void lastAccess() {
        m_LastAccess = _Ticker.getTicker();
    }

    /**
     * Frees memory by swapping idle, saved subtrees for RemovablePage placeholders. Returns the
     * page that should replace this one, or null to keep this one as it is.
     */
    @Override
    public Page<E> offlineOnIdle(PagePersister<E> di, int seconds, int depth, OfflineStat stat) {
        if (null != stat) stat.total++;
        // With seconds at or below zero, a saved node that has not changed since is released
        // whole, whatever its age.
        if (seconds <= 0 && !isDirty() && !Misc.isEmpty(getId())) {
            if (di.toBeCleaned(this)) cleanup();
            if (null != stat) {
                stat.node++;
                if (depth == 0) stat.frees += bigSize();
            }
            return new RemovablePage<E>(di, bigSize(), getId());
        }
        // With a positive limit, a saved node is released only after it has been idle for longer
        // than the limit. Below depth 3 the search stops and the node stays loaded.
        if (seconds > 0) {
            if (!isDirty() && !Misc.isEmpty(getId())) {
                if ((_Ticker.getTicker() - m_LastAccess) * _Ticker.getPeriod() > seconds) {
                    if (di.toBeCleaned(this)) cleanup();
                    if (BigArray._Logger.isTraceEnabled()) BigArray._Logger.trace("offline(node) " + this);
                    if (null != stat) {
                        stat.node++;
                        if (depth == 0) stat.frees += bigSize();
                    }
                    return new RemovablePage<E>(di, bigSize(), getId());
                }
            }
            if (depth >= 3) {
                if (BigArray._Logger.isTraceEnabled()) BigArray._Logger.trace("offline(over-depth) " + this);
                if (null != stat) stat.over++;
                return null;
            }
        }
        // The children's replacements are gathered in a new node, so this node stays the same
        // unless force mode changes it in place.
        NodePage<E> brother = new NodePage<E>(bigSize(), getNodeSize());
        brother.m_Id = getId();
        if (isDirty()) brother.m_Flushing = "*";
        int countOnline = 0;
        int countChange = 0;
        long countRelease = 0;
        // Children run one level deeper, so depth 1 inside this loop means this call was the top
        // one.
        depth++;
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            Page<E> ret = node.offlineOnIdle(di, seconds, depth, stat);
            long releases = node.getCached();
            // null means the child stays loaded.
            if (null == ret) {
                brother.sliceSet(i, node);
                countOnline++;
            } else if (ret != node) {
                brother.sliceSet(i, ret);
                countChange++;
                countRelease += releases;
                countRelease -= ret.getCached();
            } else if (node instanceof DataPage) {
                if (!isDirty() || -1 == seconds) {
                    ret = new RemovablePage<E>(di, ret.bigSize(), ret.getId());
                    brother.sliceSet(i, ret);
                    countChange++;
                    countRelease += releases;
                } else {
                    brother.sliceSet(i, node);
                    countOnline++;
                }
            } else {
                brother.sliceSet(i, node);
                countRelease += releases;
                countRelease -= node.getCached();
            }
        }
        // Memory was freed only in children that kept their identity, so this node stays valid and
        // is returned unchanged.
        if (0 < countRelease) {
            if (0 == countChange) {
                if (0 == countOnline && null != stat) {
                    stat.node++;
                    if (BigArray._Logger.isTraceEnabled()) BigArray._Logger.trace("offline(inner)[" + getNodeSize() + ";"
                            + countRelease + "/" + bigSize() + "] " + this);
                } else if (BigArray._Logger.isTraceEnabled()) {
                    BigArray._Logger.trace("offline(inner)[" + countOnline + "/" + getNodeSize() + ";" + countRelease
                            + "/" + bigSize() + "] " + this);
                }
                if (null != stat) {
                    stat.inner++;
                    if (1 == depth) stat.frees = countRelease;
                }
                return this;
            } else {
                if (!isDirty()) {
                    // A node that is not dirty is replaced by the new copy only when at least 100
                    // cached elements were freed.
                    if (100 <= countRelease) {
                        brother.barrier();
                        if (BigArray._Logger.isTraceEnabled()) {
                            BigArray._Logger.trace("offline(part)[" + countOnline + "/" + getNodeSize() + ";"
                                    + countRelease + "/" + bigSize() + "] " + this);
                        }
                        if (null != stat) {
                            stat.part++;
                            if (1 == depth) stat.frees = countRelease;
                        }
                        return brother;
                    }
                } else if (-1 == seconds) {
                    // Force mode on a dirty node: the replaced children are written into this node
                    // in place, since a copy would lose the node still waiting to be saved.
                    if (countChange > 0) {
                        for (int i = brother.getNodeSize() - 1; i >= 0; i--) {
                            Page<E> node = brother.sliceGet(i);
                            if (node == sliceGet(i)) continue;
                            sliceSet(i, node);
                        }
                        barrier();
                        if (_Logger.isInfoEnabled()) {
                            BigArray._Logger.info("offline(force) " + this);
                        }
                        if (null != stat) {
                            stat.force++;
                            if (1 == depth) stat.frees = countRelease;
                        }
                        return this;
                    }
                }
            }
        }
        if (BigArray._Logger.isTraceEnabled()) {
            BigArray._Logger.trace("offline(fail)[" + countOnline + "/" + getNodeSize() + ";" + countRelease + "/"
                    + bigSize() + "] " + this);
        }
        // A node that is not dirty and had nothing kept, changed or freed is released whole.
        if (!isDirty() && 0 == countOnline && 0 == countChange && 0 == countRelease)
            return new RemovablePage<E>(di, bigSize(), getId());
        if (null != stat) stat.fail++;
        return null;
    }

    @Override
    public void cleanup() {
        // Null slots are skipped and every other child is asked to clean up.
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            if (null == node) continue;
            node.cleanup();
        }
    }

    /**
     * Builds a view of the range [fromIndex, toIndex). Children wholly inside the range are
     * shared, and only the children at the two ends are cut with sub. Sizes 10, 10 and 10 with
     * sub(5, 25) give children of sizes 5, 10 and 5.
     */
    @Override
    public Page<E> sub(long fromIndex, long toIndex) {
        if (0 == fromIndex && toIndex == bigSize()) return this;
        final long foundFrom = indexOf(fromIndex);
        if (0 > foundFrom) throw new IndexOutOfBoundsException(fromIndex + " not in " + bigSize());
        final long foundTo = indexOf(toIndex - 1);
        if (0 > foundTo) throw new IndexOutOfBoundsException(toIndex + " not in " + bigSize());
        final int nodeFrom = getNodeIndex(foundFrom);
        final int nodeTo = getNodeIndex(foundTo);
        Page<E> first = sliceGet(nodeFrom);
        final long offsetFirst = getOffset(foundFrom);// 第一条索引位置
        // A range inside one child is passed to that child, and no new node is made.
        if (nodeFrom == nodeTo) return first.sub(fromIndex - offsetFirst, toIndex - offsetFirst);
        final long size = toIndex - fromIndex;// 新的大小和新的节点
        final NodePage<E> cow = instance(size, nodeTo - nodeFrom + 1);
        int i = 0;
        if (offsetFirst == fromIndex) {
            cow.sliceSet(0, first);
        } else {
            first = first.sub(fromIndex - offsetFirst, first.bigSize());
            cow.sliceSet(0, first);
        }
        int end = cow.m_NodeSize - 1;
        for (i = 1; i < end; i++) {
            cow.sliceSet(i, sliceGet(i + nodeFrom));
        }
        Page<E> last = sliceGet(nodeTo);
        final long offsetLast = getOffset(foundTo);// 最后一个节点位置
        // The last child is shared when the range reaches its end and cut otherwise.
        if (toIndex == last.bigSize() + offsetLast) {
            cow.sliceSet(end, last);
        } else {
            last = last.sub(0L, toIndex - offsetLast);
            cow.sliceSet(end, last);
        }
        cow.barrier();
        return cow;
    }

    /**
     * Collects statistics for the subtree and stops with an InterruptedIOException when the thread
     * has been interrupted.
     */
    @Override
    public void stat(PagePersister<E> di, PageStat stat, int baseHeight) throws IOException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("统计被中断 " + stat + " " + di);
        int result = di.stat(getId(), stat);
        // When the persister's stat returns 4096, this node's height and children are not counted.
        if (4096 == result) return;
        stat.updateHeight(1 + baseHeight);
        statNodes(di, stat, baseHeight);
    }

    /**
     * Visits every child one level below this node's own level.
     */
    public void statNodes(PagePersister<E> di, PageStat stat, int baseHeight) throws IOException {
        baseHeight += 1;
        for (int i = getNodeSize() - 1; i >= 0; i--) {
            Page<E> node = sliceGet(i);
            node.stat(di, stat, baseHeight);
        }
    }

}
