/*
 * Implements a mutable list on top of a tree of SliceNode values. Every change reads the current
 * root from the volatile m_Top, asks the node for a new root and publishes it through setSuper.
 * When a node answers add with the needExpand marker, SliceNodes.expand builds the larger root
 * instead. Dirtiness is tracked by comparing object identity with the root recorded at
 * construction or by clean. Read-only wrappers are cached per root in getReadonly.
 */
package com.norsato.tern.array.slice;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.Snapshotting;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.util.ComparatorExt;

import java.io.PrintStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

/**
 * 分片数组。
 */
public class SliceArray<E> implements Array<E>, RandomAccess, BigListable<E>, Snapshotting {
    protected volatile SliceNode<E> m_Top;
    /**
     * Cached read-only wrapper. getReadonly replaces it whenever it no longer wraps the current
     * root.
     */
    protected Readonly<E> m_Readonly;
    protected SliceNode<E> m_Cleanly;//仅在构造对象或clean时置值，用于判断是否脏。

    public SliceArray() {
        m_Top = SliceEmpty.empty();
        m_Cleanly = m_Top;
    }

    /**
     * 转为有序分片数组
     */
    public SliceArray(Listable<E> list, Comparator<? super E> comparator) {
        m_Top = SliceEmpty.empty();
        if ((list == null) || list.size() == 0) {
            m_Cleanly = m_Top;
            return;
        }
        if (1 == list.size()) {
            // A single item goes through add, which publishes the one-element root before
            // m_Cleanly records it.
            add(list.get(0));
            m_Cleanly = m_Top;
            return;
        }

        SliceNode<E> top = m_Top;
        // Builds the sorted tree by binary-searching each value into the tree built so far and
        // inserting it there, so the input need not be sorted. The root is published only once,
        // after the loop.
        for (int i = 0; i < list.size(); i++) {
            E value = list.get(i);
            int idx = ArrayUtils.binarySearch(top, comparator, value, 0, top.size() - 1);
            // A miss returns -(insertion point)-1, so -3 becomes insertion point 2. A hit inserts
            // at the matching index.
            if (idx < 0) idx = -(1 + idx);

            SliceNode<E> ret = top.add(idx, value);
            if (ret == SliceEmpty.needExpand()) {
                ret = SliceNodes.expand(top, idx, value);
            }
            top = ret;
        }

        m_Top = top;
        m_Readonly = null;

        m_Cleanly = m_Top;//初始化完成，无需持久化。
    }

    public void bind(SliceArray<E> other) {
        setSuper(other.m_Top);
    }

    /**
     * Shares the given root and leaves m_Cleanly null, so for a non-null root isDirty reports true
     * until clean is called.
     */
    protected SliceArray(SliceNode<E> top) {
        m_Top = top;
    }

    protected void setSuper(SliceNode<E> top) {
        m_Top = top;
    }

    @Override
    public boolean isDirty() {
        // Compares identity only and never contents, so a root rebuilt with the same items still
        // counts as dirty.
        if (m_Cleanly != m_Top) return true;//top是易变的变量。
        return false;
    }

    @Override
    public void clean(Array<E> persistent) {
        // Only a SliceArray has a root to compare with. For any other Array, the recorded clean
        // root is left as it was.
        if (persistent instanceof SliceArray) {
            m_Cleanly = ((SliceArray<E>) persistent).m_Top;//做一个对照，判断是否脏的。
        }
    }

    @Override
    public int size() {
        return m_Top.size();
    }

    @Override
    public void add(int index, E value) throws IndexOutOfBoundsException {
        // Works on a local copy of the root, so the node call and the expand fallback both see the
        // same tree even if m_Top changes in between.
        SliceNode<E> top = m_Top;
        SliceNode<E> ret = top.add(index, value);
        if (ret == SliceEmpty.needExpand()) {//分裂。
            ret = SliceNodes.expand(top, index, value);
        }
        setSuper(ret);
    }

    @Override
    public void add(E value) {
        SliceNode<E> top = m_Top;
        // Appending is an add at index size(), which nodes accept as the end position.
        int index = top.size();
        SliceNode<E> ret = top.add(index, value);
        if (ret == SliceEmpty.needExpand()) {//分裂。
            ret = SliceNodes.expand(top, index, value);
        }
        setSuper(ret);
    }

    @Override
    public void addAll(Listable<E> list) {
        SliceNode<E> top = m_Top;
        // Grows a local root item by item and publishes it once, so readers of m_Top see either
        // the old array or the whole batch.
        for (int i = 0; i < list.size(); i++) {
            int index = top.size();
            E value = list.get(i);
            SliceNode<E> ret = top.add(top.size(), value);
            if (ret == SliceEmpty.needExpand()) {//分裂。
                ret = SliceNodes.expand(top, index, value);
            }
            top = ret;
        }
        setSuper(top);
    }

    @Override
    public E set(int index, E value) throws IndexOutOfBoundsException {
        SliceNode<E> top = m_Top;
        // Reading first lets an invalid index throw before any new root is built or published.
        E old = top.get(index);//取原值，同时检查下标。
        setSuper(top.set(index, value));
        return old;
    }

    @Override
    public E get(int index) {
        E v = m_Top.get(index);
        return v;
    }

    @Override
    public E remove(int index) throws IndexOutOfBoundsException {
        SliceNode<E> top = m_Top;
        E old = top.get(index);//取原值，同时检查下标。
        setSuper(top.remove(index, 1));
        return old;
    }

    @Override
    public void remove(int index, int count) {
        // A zero count returns before any index check, so remove(size(), 0) does not throw.
        if (count == 0) return;
        if (count < 0) throw new IllegalArgumentException("要删除的项数据不能<0");
        SliceNode<E> top = m_Top;
        top = top.remove(index, count);
        setSuper(top);
    }

    @Override
    public void removeAll() {
        // Replaces the root with the shared empty node. The old tree stays intact for anyone still
        // holding it.
        SliceNode<E> top = SliceEmpty.empty();
        setSuper(top);
    }

    @Override
    public void trimToSize() {
        if (isUnbalance()) balance();
    }

    /**
     * 重新整理树结构，使数组重新平衡。
     */
    public void balance() {
        // Rebuilds by appending every item in order into a fresh tree, so the new shape comes from
        // appends alone and not from earlier edits. The result is assigned to m_Top directly
        // rather than through setSuper.
        SliceNode<E> trim = SliceEmpty.empty();
        SliceNode<E> top = m_Top;
        for (int i = 0; i < top.size(); i++) {
            E value = top.get(i);
            int index = trim.size();
            SliceNode<E> ret = trim.add(index, value);
            if (ret == SliceEmpty.needExpand()) {//分裂。
                ret = SliceNodes.expand(trim, index, value);
            }
            trim = ret;
        }
        m_Top = trim;
    }

    @Override
    public List<E> getList(int fromIndex, int toIndex) {
        SliceNode<E> top = m_Top;
        // A request for the whole range returns the root through ArrayUtils.toList before any
        // index check. On an empty array this branch also accepts 0 to 0.
        if (fromIndex == 0 && (top.size() == toIndex - fromIndex)) return ArrayUtils.toList(top);
        // This check runs before both index checks, so an empty range may start at the size.
        if (fromIndex == toIndex) {
            if (fromIndex != top.size()) checkIndex(fromIndex);
            return Collections.emptyList();
        }
        // toIndex is exclusive, so only toIndex - 1 has to be a valid position and toIndex itself
        // may equal size().
        checkIndex(fromIndex);
        checkIndex(toIndex - 1);//验证首尾下标。
        return ArrayUtils.toList(top.sub(fromIndex, toIndex));
    }

    @Override
    public int indexOf(Object o) {
        SliceNode<E> top = m_Top;
        int size = top.size();
        //这里要注意o是否为空。
        if (o == null) {
            for (int i = 0; i < size; i++)
                if (top.get(i) == null) return i;
        } else {
            // Compares with o.equals(element), so the argument's equals method decides the match.
            for (int i = 0; i < size; i++)
                if (o.equals(top.get(i))) return i;
        }
        return -1;
    }

    @Override
    public int lastIndexOf(Object o) {
        SliceNode<E> top = m_Top;
        if (o == null) {
            // Scans from the end, so the highest matching index is returned.
            for (int i = top.size() - 1; i >= 0; i--)
                if (top.get(i) == null) return i;
        } else {
            for (int i = top.size() - 1; i >= 0; i--)
                if (o.equals(top.get(i))) return i;
        }
        return -1;
    }

    @Override
    public <K> int binarySearch(ComparatorExt<? super E, K> c, K key) {
        SliceNode<E> top = m_Top;
        return ArrayUtils.binarySearch(top, c, key, 0, top.size() - 1);
    }

    @Override
    public <K> int lessOf(ComparatorExt<? super E, K> c, K val) {
        return ArrayUtils.lessOf(m_Top, c, val);
    }

    @Override
    public <K> int greaterOf(ComparatorExt<? super E, K> c, K val) {
        return ArrayUtils.greaterOf(m_Top, c, val);
    }

    @Override
    public <K> E put(ComparatorExt<? super E, K> c, K key, E value) {
        SliceNode<E> top = m_Top;
        // A hit replaces the element and returns the old one. A miss inserts at the insertion
        // point and returns null, so a null result cannot tell an insert apart from replacing a
        // null element.
        int idx = ArrayUtils.binarySearch(top, c, key, 0, top.size() - 1);
        if (idx >= 0) {
            E old = top.get(idx);
            top = top.set(idx, value);
            setSuper(top);
            return old;
        } else {
            idx = -(1 + idx);
            SliceNode<E> ret = top.add(idx, value);
            if (ret == SliceEmpty.needExpand()) {
                ret = SliceNodes.expand(top, idx, value);
            }
            setSuper(ret);
            return null;
        }
    }

    @Override
    public Iterator<E> iterator() {
        // Iterates the cached read-only wrapper of the root that is current at this call.
        return ArrayUtils.toIterator(getReadonly());
    }

    private final void checkIndex(int index) throws IndexOutOfBoundsException {
        if (index >= 0 && index < size()) return;
        // The message calls size() again, which reads m_Top anew.
        throw new IndexOutOfBoundsException(index + " over " + "[0..." + size() + "]");
    }

    @Override
    public Array<E> subArray(int fromIndex, int toIndex) {
        // Uses the same empty-range rule as getList: fromIndex may equal size() only when the
        // range is empty.
        if (fromIndex == toIndex) {
            if (fromIndex != size()) checkIndex(fromIndex);
            return ArrayUtils.emptyArray();
        }
        checkIndex(fromIndex);
        checkIndex(toIndex - 1);//验证首尾下标。
        SliceNode<E> top = m_Top;
        // The whole-range result shares this root. Each array afterwards publishes its own new
        // roots through setSuper.
        if (fromIndex == 0 && (top.size() == toIndex - fromIndex))
            return new SliceArray<E>(top);//和自己一样
        return new SliceArray<E>(top.sub(fromIndex, toIndex));
    }

    @Override
    public void sort(Comparator<? super E> c) {
        SliceNode<E> snapshot = m_Top;
        // Zero or one item is already sorted.
        if (snapshot.size() < 2) return;
        // The sorted constructor reads this array through get, so it sorts the root current at
        // that moment. This array keeps its old root until setSuper.
        SliceArray<E> sorted = new SliceArray<E>(this, c);
        setSuper(sorted.m_Top);
    }

    @Override
    public String toString() {
        SliceNode<E> top = m_Top;
        // Node count and height are reported only when the root is a SliceNodes; a leaf root
        // prints just its size.
        if (top instanceof SliceNodes) {
            SliceNodes<?> nodes = (SliceNodes<?>) top;
            return new StringBuilder("{size:").append(top.size())
                    .append(",nodes:").append(nodes.getNodeCount())
                    .append(",height:").append(nodes.getNodeHeight(0) - 1)
                    .append("}").toString();
        } else {
            return new StringBuilder("{size:").append(top.size())
                    .append("}").toString();
        }
    }

    /**
     * 返回与当前数据一致的只读快照，数据变化后重新封装。
     */
    public SliceArray<E> getReadonly() {
        Readonly<E> snapshot = m_Readonly;
        // Double-checked: the unlocked test avoids the lock when the cached wrapper is current.
        // The test is repeated under the lock with a freshly read root, so a thread that waited
        // reuses a wrapper another thread has just stored.
        if (snapshot == null || snapshot.m_Top != m_Top) {//与当前数据不一样了，就要再封装一次。
            synchronized (this) {
                snapshot = m_Readonly;
                SliceNode<E> top = m_Top;
                if (snapshot == null || snapshot.m_Top != top) {//与当前数据不一样了，就要再封装一次。
                    snapshot = new Readonly<E>(top);
                    m_Readonly = snapshot;
                }
            }
        }
        return snapshot;
    }

    @Override
    public SliceArray<E> snapshot() {
        // Returns a new mutable array that shares the current root. Unlike getReadonly, the result
        // is not cached and can be changed.
        return new SliceArray<E>(m_Top);
    }

    @Override
    public SliceArray<E> clone() {
        return snapshot();
    }

    /**
     * 调试树结构用。
     */
    public void dump(PrintStream printer) {
        SliceNode<E> top = m_Top;
        if (top instanceof SliceNodes) {
            SliceNodes<?> nodes = (SliceNodes<?>) top;
            printer.append("{总项数:").append(String.valueOf(top.size()));
            printer.append(";\t总节点数:").append(String.valueOf(nodes.getNodeCount()));
            printer.append(";\t树最高:").append(String.valueOf(nodes.getNodeHeight(0) - 1));
            printer.println("}");
        } else {
            printer.append("[").append(String.valueOf(top.size())).append("]");
        }
    }

    /**
     * Read-only view of one root: the overridden mutators throw UnsupportedOperationException, and
     * getReadonly returns the view itself.
     */
    protected static class Readonly<E> extends SliceArray<E> {
        protected Readonly(SliceNode<E> top) {
            super(top);
        }

        @Override
        public void add(int index, E value) throws IndexOutOfBoundsException {
            throw new UnsupportedOperationException("只读快照不能修改");
        }

        @Override
        public void add(E value) {
            throw new UnsupportedOperationException("只读快照不能修改");
        }

        @Override
        public E set(int index, E value) throws IndexOutOfBoundsException {
            throw new UnsupportedOperationException("只读快照不能修改");
        }

        @Override
        public E remove(int index) throws IndexOutOfBoundsException {
            throw new UnsupportedOperationException("只读快照不能修改");
        }

        @Override
        public void removeAll() {
            throw new UnsupportedOperationException("只读快照不能修改");
        }

        @Override
        public SliceArray<E> getReadonly() {
            return this;
        }
    }

    @Override
    public long bigSize() {
        return size();
    }

    @Override
    public E get(long index) {
        // Keeps only the low 31 bits of the long. Indices up to Integer.MAX_VALUE pass unchanged,
        // while -1 becomes 2147483647 and is then judged by the node.
        E v = m_Top.get((int) (0x7FFFFFFF & index));
        return v;
    }

    /**
     * 判断是否失衡
     */
    public boolean isUnbalance() {
        SliceNode<E> top = m_Top;
        if (top != null) {
            // A tree whose height is below 4 counts as balanced whatever its size.
            int height = top.getNodeHeight(0) - 1;//树高较低，则认为平衡。
            if (height < 4) return false;
            int size = top.size();
            top = null;
            int fine = 1;
            // fine grows by one for each division by 10 while size exceeds 10; 5000 becomes 500,
            // then 50, then 5, giving fine 4.
            while (size > 10) {
                fine++;
                size /= 10;
            }//size的对数
            // The tree counts as unbalanced only when height reaches both fine + 2 and 2 * fine;
            // for 5000 items that means a height of 8 or more.
            if (height < fine + 2) return false;//仅比最好情况高2层的容错。
            if (height < fine * 2) return false;//再能有最好情况的两倍是可以的。
            return true;
        } else {
            return false;
        }
    }
}
