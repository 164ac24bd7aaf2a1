/*
 * Keeps one small label's entries in memory as an array sorted by id, loaded on demand through
 * m_LabelDi and guarded by the label's own m_Vo monitor. Writes (add, put, remove, removeRange,
 * revise, sync) mark the array for update and notify m_LabelDi.onRevised, and they ask
 * m_LabelDi.expand once the array reaches getMaxSmallSize. After expansion or cache cleanup the
 * label is sealed by pointing its array field at the shared OBSOLETED sentinel. From then on every
 * call is forwarded through redirect to whatever label m_LabelDi now returns for the same name.
 * flush writes a dirty array back, storing the new token in the value object.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.slice.SliceArray;
import com.norsato.tern.exception.VersionConflict;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTags;

import java.io.IOException;

/**
 * 小标签，做些优化，比如，函数调用是不要公共监视器，直接使用对象的句柄监视。
 *
 * @param <E> 标签的数据类型
 */
public class SmallLabel<E extends LabelElement> extends AbstractElasticLabel<E> implements Flushable {
    /**
     * 最大小标签条数。
     */
    public static final int MAX_SMALL_SIZE = 100;

    // 封存的数组
    static final Array<?> OBSOLETED = new SliceArray<>().getReadonly();

    /**
     * Has three states: null means not loaded yet and getArray will load it, the shared OBSOLETED
     * instance means sealed, and anything else is the live array. It is volatile so that unlocked
     * readers see sealing and unloading done under m_Vo.
     */
    protected volatile Array<ArrayElement<E>> m_SmallArray;

    public SmallLabel(LabelDi<E> di, LabelVo<E> vo) {
        super(di, vo);
    }

    @Override
    public int getMode() {
        return 4;
    }

    // 拿到内部数组
    private Array<ArrayElement<E>> getArray() {
        // Double-checked loading: the fast path skips the lock, and the re-read under m_Vo makes
        // concurrent first callers load only once, using the token currently held in the value
        // object.
        Array<ArrayElement<E>> array = m_SmallArray;
        if (array != null) {
            return array;
        }

        synchronized (m_Vo) {
            array = m_SmallArray;
            if (array == null) {
                try {
                    array = m_LabelDi.loadSmallArray(this, getVo().token);
                } catch (IOException e) {
                    // The IOException is wrapped unchecked so readers such as get need no throws
                    // clause; the field stays null, so the next call tries the load again.
                    throw new WrapToDataAccessException("加载失败：" + this, e);
                }
                m_SmallArray = array;
            }
        }

        return array;
    }

    private void markUpdate() {
        m_LabelDi.markUpdate(this);
    }
    
    // 作废当前标签，标签已经修改，从缓存中挪走或者扩展成大标签
    private boolean isObsolete() {
        // 本标签已经作废，需要从缓存中重新载入
        if (OBSOLETED == m_SmallArray) {
            return true;
        }
        return false;
    }

    private void obsolete() {
        synchronized (m_Vo) {
            // The raw cast is needed because one sentinel instance serves every element type;
            // after this, each public method forwards through redirect.
            m_SmallArray = (Array) OBSOLETED;
        }
    }

    @Override
    public void onGcCleanup(int policy) {
        super.onGcCleanup(policy);
        // Only these two policies drop the loaded array; for other policies only the superclass
        // cleanup runs.
        if (POLICY_CRITICAL == policy || POLICY_LOW == policy) {
            cleanup();
        }
    }

    // 小标签的内存管理，如果是脏的，先刷写，再清理掉记录
    @Override
    public void cleanup() {
        super.cleanup();

        // The unlocked pre-check avoids taking the monitor for unloaded or sealed labels, and the
        // check is repeated under the lock because onCacheCleanup may seal the label in between.
        if (!isObsolete() && m_SmallArray != null) {
            synchronized (m_Vo) {
                try {
                    if (isObsolete()) {
                        return;
                    }
                    // Flushing before dropping the array sends dirty entries to storage; if flush
                    // throws, the catch skips the nulling, so unsaved entries stay in memory.
                    flush();
                    m_SmallArray = null;
                    _Logger.trace("已清理{}", this);
                } catch (IOException e) {
                    _Logger.error("刷写失败：" + this, e);
                }
            }
        }
    }

    // 小标签的缓存管理，如果是脏，刷写，作废，给个能卸载的标志
    @Override
    public int onCacheCleanup(int level) {
        // 本标签已经作废，能卸载，需要从缓存中重新载入
        if (isObsolete()) {
            _Logger.trace("已作废，能卸载{}", this);
            return 2;
        }

        // 缓存太满，小标签脏，刷写，做成可以卸掉的
        if (3 == level || 2 == level || 4 == level) {
            // At levels 2, 3 and 4 the label is sealed; when nothing is loaded there is nothing to
            // lose, so it is sealed without flushing.
            synchronized (m_Vo) {
                // 如果能卸载，就不要浪费时间了
                if (m_SmallArray == null) {
                    obsolete();

                } else {
                    try {
                        flush();
                        // The label is sealed only after a successful flush; if flushing fails it
                        // stays usable and -1 is returned.
                        obsolete();
                    } catch (IOException e) {
                        _Logger.error("刷写失败：" + this, e);
                        return -1;
                    }
                }
            }
            _Logger.trace("清理完用作废，能卸载{}", this);
            return 2;
        }

        // 小标签脏，有改动，做下备份
        Array<ArrayElement<E>> array = m_SmallArray;
        if (array != null && array.isDirty()) {
            return -1;
        }

        return 1;
    }

    @Override
    public ResultPage<E> resultPage() {
        if (isObsolete()) {
            return redirect("resultPage").resultPage();
        }

        return ArrayUtils.toResultPage(ArrayElement.wrap(getArray()));
    }

    @Override
    public long bigSize() {
        if (isObsolete()) {
            return redirect("bigSize").bigSize();
        }
        return getArray().size();
    }

    @Override
    public E get(long index) {
        if (isObsolete()) {
            return redirect("get").get(index);
        }

        // The mask cannot change a value that has passed this check, so an index such as 5 stays 5
        // after the cast to int.
        if (index < 0 || index > Integer.MAX_VALUE) {
            throw new IndexOutOfBoundsException(index + " over [0~" + Integer.MAX_VALUE + "]");
        }

        ArrayElement<E> ae = getArray().get((int) (index & 0x7fffffff));
        return (ae == null) ? null : ae.getElement();
    }
    
    @Override
    public void add(E element, int options) {
        ArrayElement<E> ae = null;
        boolean obsoleted;
        synchronized (m_Vo) {
            obsoleted = isObsolete();
            if (!obsoleted) {
                Array<ArrayElement<E>> array = getArray();
                // The size limit is tested before inserting; if expand hands back this same label,
                // the element is still inserted here.
                if (array.size() >= m_LabelDi.getMaxSmallSize()) {
                    ElasticLabel<E> label = m_LabelDi.expand(this);
                    if (this != label) {
                        obsolete();
                        obsoleted = true;
                    }
                }
                
                if (!obsoleted) {
                    // A new entry gets a fresh version from getNextVersion(null, false) and the
                    // current timepoint, and greaterOf picks the position that keeps the array
                    // ordered by the comparator on getIdForLabel.
                    ae = new ArrayElement<E>(element, getNextVersion(null, false), ElasticLabel._Timepoint.getTimepoint());
                    int idx = array.greaterOf(m_LabelDi.getArrayComparator(), element.getIdForLabel());
                    array.add(idx, ae);
                    markUpdate();
                }
            }
        }

        // Forwarding and the onRevised callback run after the monitor is released; a sealed label
        // passes the unchanged element and options to its replacement.
        if (obsoleted) {
            redirect("add").add(element, options);
        } else if (ae != null) {
            m_LabelDi.onRevised(this, element, 0, ae.getTimePoint(), ae.getVersion());
        }
    }

    @Override
    public E put(E element, int options) {
        E ret = null;
        ArrayElement<E> old = null;
        ArrayElement<E> ae = null;

        boolean obsoleted;
        synchronized (m_Vo) {
            obsoleted = isObsolete();
            if (!obsoleted) {
                Array<ArrayElement<E>> array = getArray();
                // A negative result encodes the insertion point as -(1 + idx); for example, -3
                // means the entry is inserted at position 2.
                int idx = array.binarySearch(m_LabelDi.getArrayComparator(), element.getIdForLabel());
                if (idx < 0) {
                    // 无旧数据，不同判断元素版本，直接增加
                    if (array.size() >= m_LabelDi.getMaxSmallSize()) {
                        ElasticLabel<E> label = m_LabelDi.expand(this);
                        if (this != label) {
                            obsolete();
                            obsoleted = true;
                        }
                    }
                    
                    if (!obsoleted) {
                        ae = new ArrayElement<E>(element, getNextVersion(null, false), ElasticLabel._Timepoint.getTimepoint());
                        array.add(-(1 + idx), ae);
                        markUpdate();
                    }

                } else {
                    old = array.get(idx);
                    ret = (old == null) ? null : old.getElement();
                    // 如果不更新，直接返回
                    if (2 == (2 & options)) {
                        return ret;
                    }

                    // 强制替换或者相等则替换
                    if (!(ret == null || 16 == (16 & options) || element.equals(ret))) {
                        return ret;
                    }

                    // The version is derived from the replaced entry's version, so each id keeps
                    // its own version sequence.
                    ae = new ArrayElement<E>(element, getNextVersion(old == null ? null : old.getVersion(), false), ElasticLabel._Timepoint.getTimepoint());
                    array.set(idx, ae);
                    markUpdate();
                }
            }
        }

        if (obsoleted) {
            return redirect("put").put(element, options);
        } else if (ae != null) {
            // onRevised receives the replaced entry's timepoint, or 0 for an insert, then the new
            // timepoint and version.
            m_LabelDi.onRevised(this, element, (old == null) ? 0 : old.getTimePoint(), ae.getTimePoint(), ae.getVersion());
        }
        return ret;
    }

    @Override
    public E remove(String id, int options) {
        E ret = null;
        ArrayElement<E> ae = null;

        boolean obsoleted;
        synchronized (m_Vo) {
            obsoleted = isObsolete();
            if (!obsoleted) {
                Array<ArrayElement<E>> array = getArray();
                int idx = array.binarySearch(m_LabelDi.getArrayComparator(), id);
                if (idx < 0) {
                    return null;
                }

                // The removed entry's timepoint and version are kept so that onRevised can report
                // the removal with a version from getNextVersion(old, true) and the current
                // timepoint.
                ae = array.get(idx);
                array.remove(idx);
                markUpdate();

                // 总是返回真实数据
                ret = (ae == null) ? null : ae.getElement();
            }
        }

        if (obsoleted) {
            return redirect("remove").remove(id, options);
        } else if (ae != null) {
            m_LabelDi.onRevised(this, ret, ae.getTimePoint(), ElasticLabel._Timepoint.getTimepoint(), getNextVersion(ae.getVersion(), true));
        }

        return ret;
    }

    @Override
    public void removeAll() {
    	synchronized (m_Vo) {
    		if (!isObsolete()) {
    			// The label is marked for update only when something was actually removed, so an
    			// already empty array does not become dirty.
    			if (getArray().size() > 0) {
    				m_SmallArray.removeAll();
    				markUpdate();
    			}
    			return;
    		}
    	}
    	redirect("removeAll").removeAll();
    }

    @Override
    public E get(String id) {
        if (isObsolete()) {
            return redirect("get(id)").get(id);
        }

        // The search and the fetch both use the same snapshot, taken without the lock.
        Array<ArrayElement<E>> array = getArray().snapshot();
        int idx = array.binarySearch(m_LabelDi.getArrayComparator(), id);
        if (idx < 0) {
            return null;
        }
        ArrayElement<E> ae = array.get(idx);
        return (ae == null) ? null : ae.getElement();
    }

    @Override
    public ResultPage<E> searchRange(String first, String last) {
        return ArrayUtils.toResultPage(searchRangeList(first, last));
    }

    @Override
    public ResultPage<E> startsWith(String prefix) {
        return ArrayUtils.toResultPage(startsWithList(prefix));
    }

    @Override
    public BigListable<E> searchRangeList(String first, String last) {
        if (isObsolete()) {
            return redirect("searchRangeList").searchRangeList(first, last);
        }

        Array<ArrayElement<E>> array = getArray().snapshot();

        ComparatorExt<ArrayElement<E>, String> comparator = m_LabelDi.getArrayComparator();
        // A null bound means an open end, and otherwise each bound is one past the position lessOf
        // reports; for example, begin 1 and end 3 cover entries 1 and 2, while end <= begin gives
        // an empty result.
        int begin = (first == null) ? 0 : array.lessOf(comparator, first) + 1;
        int end = (last == null) ? array.size() : array.lessOf(comparator, last) + 1;
        if (end <= begin) {
            return ArrayUtils.emptyBigListable();
        }

        return ArrayElement.wrap(array.subArray(begin, end));
    }

    @Override
    public BigListable<E> startsWithList(String prefix) {
        if (isObsolete()) {
            return redirect("startsWithList").startsWithList(prefix);
        }

        // An empty or missing prefix matches every entry, so the whole snapshot is returned.
        if (Misc.isEmpty(prefix)) {
            return snapshot();
        }

        // The prefix search becomes a range search from the prefix up to the prefix followed by
        // Misc.UNICODE_REPLACEMENT_STRING.
        return searchRangeList(prefix, prefix + Misc.UNICODE_REPLACEMENT_STRING);
    }

    @Override
    public RevisionElement<E> getRevisionElement(String id) {
        if (isObsolete()) {
            // The cast is needed because getRevisionElement is declared on AbstractElasticLabel,
            // not on ElasticLabel.
            return ((AbstractElasticLabel<E>) redirect("getRevisionElement")).getRevisionElement(id);
        }

        Array<ArrayElement<E>> array = getArray().snapshot();
        int idx = array.binarySearch(m_LabelDi.getArrayComparator(), id);
        if (idx < 0) {
            return null;
        }
        ArrayElement<E> ae = array.get(idx);
        return ae;
    }

    /**
     * Expects the caller to hold m_Vo, and takes version and timepoint from the update instead of
     * generating them. It returns 0 when nothing changes, 1 when an entry is removed or replaced,
     * and -1 when one is inserted; sync uses -1 to decide whether to expand.
     */
    private int revise0(RevisionElement<? extends E> update) {
        // An update whose version is tagged as removed deletes the entry by id, and an id that is
        // absent yields 0.
        if (VersionTags.isRemoved(update.getVersion())) {
            Array<ArrayElement<E>> array = getArray();
            int idx = array.binarySearch(m_LabelDi.getArrayComparator(), update.getId());
            if (idx < 0) {
                return 0;
            }
            array.remove(idx);
            markUpdate();
            return 1;
        }

        E element = update.getElement();
        // A non-removal update without an element is logged with the current stack trace and the
        // array is left untouched.
        if (element == null) {
            StringBuilder sb = new StringBuilder();
            sb.append(getName()).append("[").append(bigSize()).append("]").append("R revise null element:").append(update).append("\n");
            _Logger.error(Misc.printStackTrace(Thread.currentThread(), sb).toString());
            return 0;
        }
        ArrayElement<E> ae = new ArrayElement<E>(element, update.getVersion(), update.getTimePoint());
        Array<ArrayElement<E>> array = getArray();
        int idx = array.binarySearch(m_LabelDi.getArrayComparator(), update.getId());
        if (idx < 0) {
            array.add(-(1 + idx), ae);
            markUpdate();
            return -1;
        } 

        array.set(idx, ae);
        markUpdate();
        return 1;
    }

    /**
     * 已经作废的非大标签需要转发到对应的非作废标签，那怎么知道哪个是非作废标签啊？当然得去找
     * <ol>
     * <li>如果是小标签，应该已经升级为大标签
     * <li>如果是大标签，应该已经压实或者拆分
     * </ol>
     * 如果作废标签仍然可以使用，那么，说明没有升级或者压实
     * 
     * @param callName 函数名称
     */
    private ElasticLabel<E> redirect(String callName) throws IllegalStateException {
        // The replacement is looked up by this label's name; getting this same label back means no
        // replacement is registered, so continuing would loop forever and an IllegalStateException
        // is thrown instead.
        ElasticLabel<E> newLabel = m_LabelDi.getLabel(getName());
        if (this == newLabel) {
            throw new IllegalStateException("不对吧，取回的还是当前作废标签 " + this);
        }

        _Logger.trace("转发[{}]{}", callName, this);
        return newLabel;
    }

    @Override
    public void revise(RevisionElement<? extends E> update) {
        synchronized (m_Vo) {
            if (!isObsolete()) {
            	// 忽略返回值，不会升级
            	revise0(update);
            	return;
            }
        }
 
        redirect("revise").revise(update);
    }

    @Override
    protected ResultPage<RevisionElement<E>> getRevisionElements() {
        // The stored ArrayElements themselves are exposed as revision elements through a raw cast.
        ResultPage<?> rp = ArrayUtils.toResultPage(getArray());
        return (ResultPage) rp;
    }

    @Override
    public int sync(Revision revision) {
        synchronized (m_Vo) {
            if (!isObsolete()) {
                // acceptVersion decides whether the revision is taken: the rejected() marker
                // yields -1, otherwise the result is the previous timepoint, or 0 when there was
                // none.
                RevisionElement<E> re = acceptVersion(revision);
                // 内部拒绝本次刷新
                if (rejected() == re) {
                    return -1;
                }
                int last = (re == null) ? 0 : re.getTimePoint();
                int ret = revise0((RevisionElement<E>) revision);
                if (-1 == ret) { // 新增，注意升级标签。
                    // Unlike add and put, the size check here follows the insert; a label sealed
                    // at this point still returns last, and later calls are forwarded.
                    Array<ArrayElement<E>> array = m_SmallArray;
                    if (array.size() >= m_LabelDi.getMaxSmallSize()) {
                        ElasticLabel<E> ext = m_LabelDi.expand(this);
                        if (this != ext) {
                            obsolete();
                        }
                    }
                }
                return last;
            }
        }
        return redirect("sync").sync(revision);
    }

    @Override
    public int size() {
        // The narrowing cast relies on bigSize, which reads the int size of the array.
        return (int)bigSize();
    }

    @Override
    public E get(int index) {
        return get((long)index);
    }

    @Override
    public BigListable<E> snapshot() {
        if (isObsolete()) {
            return redirect("snapshot").snapshot();
        }
        return ArrayElement.wrap(getArray().snapshot());
    }

    @Override
    public long removeRange(String first, String last) {
        synchronized (m_Vo) {
            if (!isObsolete()) {
                Array<ArrayElement<E>> array = getArray();
                ComparatorExt<ArrayElement<E>, String> comparator = m_LabelDi.getArrayComparator();
                // The range bounds are computed as in searchRangeList; for example, begin 1 and
                // end 3 remove two entries and return 2.
                int begin = (first == null) ? 0 : array.lessOf(comparator, first) + 1;
                int end = (last == null) ? array.size() : array.lessOf(comparator, last) + 1;
                if (end <= begin) {
                    return 0;
                }
                int count = end - begin;
                array.remove(begin, count);
                markUpdate();
                return count;
            }
        }
        return redirect("removeRange").removeRange(first, last);
    }

    public String toString() {
        // The field is read once; an unloaded label falls back to the superclass text.
        Array<ArrayElement<E>> array = m_SmallArray;
        if (array==null) {
            return super.toString();
        }
        
        return new StringBuilder().
                append("{small:").append(getName()).
                append(",token:").append(m_Vo.token).
                append(",ref:").append((m_Reference==null)?"":m_Reference.hashCode()).
                append(",size:").append(array.size()).
                append(array.isDirty()?",dirty:true":"").
                append(",hash:").append(hashCode()).
                append("}").toString();
    }

    @Override
    public void flush() throws IOException {
        synchronized (m_Vo) {
            if (isObsolete()) {
                // A sealed label is never written; the call only logs a warning.
                _Logger.warn("怎会要刷写己作废的标签？" + this);
                return;
            }

            Array<ArrayElement<E>> array = m_SmallArray;
            if (array != null && array.isDirty()) {
                // A dirty but empty array is not saved: the token is cleared, m_LabelDi is
                // notified and the array is marked clean.
                if (array.size() == 0) {
                    m_Vo.token = null;
                    m_LabelDi.onChange(this);
                    array.clean(array);
                    _Logger.trace("空数组{}", this);
                    return;
                }

                // The token returned by the save is stored in the value object before onChange is
                // called.
                m_Vo.token = m_LabelDi.saveSmallArray(this, array);
                try {
                    m_LabelDi.onChange(this);
                } catch (VersionConflict e) {
                    // On VersionConflict the array is still marked clean, so this change is not
                    // retried and only a trace log records it.
                    _Logger.trace("要刷写的标签数据已是旧的" + this, e);
                    array.clean(array);
                    return;
                }
                array.clean(array);
                _Logger.trace("已刷写{}", this);
            }
        }
    }
}
