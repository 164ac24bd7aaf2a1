/*
 * Keeps one label's elements inside a sorted array shared through m_LabelDi, between a begin key
 * and an end key built from the label name. Two cached counts avoid recounting that range: m_Size
 * answers bigSize, and m_RangeSize drives the growth check. All mutations run under the m_Vo lock,
 * and m_LabelDi.onRevised is called after the lock is released. Once the range count reaches
 * getMaxRangeSize, m_LabelDi.expand may return a different label. In that case this one is marked
 * SIZE_IS_OBSOLETE, its range is removed from the array, and every later call is forwarded to
 * m_LabelDi.getLabel(getName()).
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTags;

/**
 * 弹性标签，借助BigArray管理数据。 此类实例对应key的第一版。当发生增量分裂扩展时，一部分引用到新Label上。<br>
 */
public class RangeLabel<E extends LabelElement> extends AbstractElasticLabel<E> {

    /**
     * Begin is the bare label name, and end is the name followed by character 0x01. Range counts,
     * searches and removals over this label's entries use them as the from and to keys.
     */
    final protected RangeElement<? extends LabelElement> m_RangeBegin;
    final protected RangeElement<? extends LabelElement> m_RangeEnd;

    /**
     * Non-negative means a cached total. SIZE_INVALID forces bigSize to recount. SIZE_IS_OBSOLETE
     * marks a replaced label, and reset and rangeSizeInc never overwrite it because they only
     * touch non-negative values.
     */
    protected int m_Size;
    /**
     * Running count of entries in the range. It is bumped on each insert while known and set to -1
     * whenever it can no longer be trusted.
     */
    protected volatile int m_RangeSize;

    static final int SIZE_IS_OBSOLETE = Integer.MIN_VALUE;
    static final int SIZE_INVALID = -1;

    public RangeLabel(LabelDi<E> labelDi, LabelVo<E> vo) {
	super(labelDi, vo);
	m_RangeBegin = new RangeElement<E>(getName());
	m_RangeEnd = new RangeElement<E>(new StringBuilder().append(getName()).append((char) 0x01).toString());
	m_Size = SIZE_INVALID;
	m_RangeSize = SIZE_INVALID;
    }

    @Override
    public int getMode() {
	return 2;
    }

    private BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> getMassArray() {
	return m_LabelDi.getRangeArray();
    }

    /**
     * Only a non-negative m_Size is invalidated, which keeps an obsolete mark intact.
     */
    private void reset() {
	if (m_Size >= 0) {
	    m_Size = SIZE_INVALID;
	}
	m_RangeSize = -1;
    }

    /**
     * m_Size is invalidated rather than incremented, so the next bigSize recounts from the array.
     */
    private void rangeSizeInc() {
	if (m_RangeSize >= 0) {
	    m_RangeSize++;
	}
	if (m_Size >= 0) {
	    m_Size = SIZE_INVALID;
	}
    }

    private boolean isObsolete() {
	if (SIZE_IS_OBSOLETE == m_Size) {
	    return true;
	}
	return false;
    }

    @Override
    public void onGcCleanup(int policy) {
	super.onGcCleanup(policy);
    }

    @Override
    public void cleanup() {
	reset();
	super.cleanup();
    }

    @Override
    public int onCacheCleanup(int policy) {
	cleanup();
	return 2;
    }

    @Override
    public ResultPage<E> resultPage() {
	if (isObsolete()) {
	    return m_LabelDi.getLabel(getName()).resultPage();
	}
	return ArrayUtils.toResultPage(snapshot());
    }

    @Override
    public long bigSize() {
	// The field is read once. A negative value either redirects (obsolete) or triggers a count,
	// and masking with 0x7FFFFFFF keeps the int cast non-negative.
	int size = m_Size;
	if (size < 0) {
	    if (SIZE_IS_OBSOLETE == m_Size) {
		// 已作废，不能返回bigArray的size，此批数据大多已被搬迁走。
		return m_LabelDi.getLabel(getName()).bigSize();
	    }

	    BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	    size = (int) (0x7FFFFFFFL & array.getRangeCount(m_RangeBegin, m_RangeEnd));
	    // 由于m_Size作废，因此不能用原子操作CAS填充。
	    synchronized (m_Vo) {
		if (SIZE_IS_OBSOLETE != m_Size) {
		    m_Size = size;
		    m_RangeSize = size;
		}
	    }
	}
	return size;
    }

    /**
     * 只在m_Vo的锁中执行。
     */
    private int getRangeSize() {
	// The caller must hold the m_Vo lock. A negative cache triggers a recount, but an obsolete
	// mark in m_RangeSize is left in place.
	int size = m_RangeSize;
	if (size < 0) {
	    size = (int) (0x7FFFFFFFL & getMassArray().getRangeCount(m_RangeBegin, m_RangeEnd));
	    if (SIZE_IS_OBSOLETE != m_RangeSize) {
		m_RangeSize = size;
	    }
	}
	return size;
    }

    @Override
    public E get(long index) {
	if (isObsolete()) {
	    return m_LabelDi.getLabel(getName()).get(index);
	}

	if (index < 0 || index > 0x7FFFFFFFL) {
	    throw new IndexOutOfBoundsException(
		    new StringBuilder().append(index).append(" over [0~").append(0x7FFFFFFFL).append("]").toString());
	}
	@SuppressWarnings("unchecked")
	RangeElement<E> e = (RangeElement<E>) getMassArray().getInRange(m_RangeBegin, m_RangeEnd,
		(int) (index & 0x7FFFFFFF));
	return null == e ? null : e.getElement();
    }

    @Override
    public void add(E value, int options) {
	// Under the lock, a full range first asks m_LabelDi to expand. If this label is still the
	// target, the value is inserted with the next version and the current time point and the count
	// is bumped. If another label was returned, this one is marked obsolete and nothing is
	// inserted here.
	ElasticLabel<E> result = this;
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	RangeElement<E> range = null;
	boolean obsolete = false;
	synchronized (m_Vo) {
	    obsolete = isObsolete();
	    if (!obsolete) {
		int size = getRangeSize();
		if (size >= m_LabelDi.getMaxRangeSize()) {
		    result = m_LabelDi.expand(this);
		    if (this != result) {
			m_Size = SIZE_IS_OBSOLETE;// 作废！
		    } else {
			reset();
		    }
		}
		if (this == result) {
		    range = new RangeElement<E>(getName(), value, getNextVersion(null, false),
			    ElasticLabel._Timepoint.getTimepoint());
		    array.add(range);
		    rangeSizeInc();
		}
	    }
	}

	if (obsolete) {
	    redirect().add(value, options);
	    return;
	}

	if (this == result) {
	    // The previous time point passed is 0 (from _rejected), because add always creates a new
	    // entry.
	    m_LabelDi.onRevised(this, value, RevisionElement._rejected.getTimePoint(), range.getTimePoint(),
		    range.getVersion());
	} else {
	    // The replacement label receives the value first, and only then is this label's whole
	    // range dropped from the shared array.
	    result.add(value, options);
	    array.removeRange(m_RangeBegin, m_RangeEnd);
	}
    }

    /**
     * Performs the same expansion check as add but inserts nothing. put and sync call it after
     * their insert has grown the count.
     */
    private void ensureExpand() {
	ElasticLabel<E> result = this;
	synchronized (m_Vo) {
	    if (isObsolete()) {
		return;
	    }
	    int size = getRangeSize();
	    if (size >= m_LabelDi.getMaxRangeSize()) {
		result = m_LabelDi.expand(this);
		if (this != result) {
		    m_Size = SIZE_IS_OBSOLETE;// 作废！
		}
	    }
	}
	if (this != result) {
	    BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	    array.removeRange(m_RangeBegin, m_RangeEnd);
	}
    }

    /**
     * 返回旧的值
     */
    @Override
    public E put(E element, int options) {
	// Returns the element previously stored under the same id, or null when a new entry was
	// inserted. Only null results bump the count and may trigger expansion.
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	RangeElement<E> range = null, old = null;
	E result = null;
	boolean obsolete = false;
	synchronized (m_Vo) {
	    obsolete = isObsolete();
	    if (!obsolete) {
		// Option bit 2 means insert only if absent. When an entry already exists, its element is
		// returned and nothing is written or reported.
		if (2 == (2 & options)) {
		    range = new RangeElement<E>(getName(), element, getNextVersion(null, false),
			    ElasticLabel._Timepoint.getTimepoint());
		    old = array.addIfAbsent(range);
		    result = null == old ? null : old.getElement();
		    if (null != old) {
			return result;
		    }
		} else {
		    range = new RangeElement<E>(getName(), element, null, RevisionElement._rejected.getTimePoint());
		    old = array.find(range);
		    if (null != old) {
			// Without option bit 0x10, an existing entry holding a different element is kept. For
			// example, options 0 with a different stored element returns that stored element and
			// leaves the array unchanged. An equal element is rewritten with a fresh version.
			if (16 != (0x10 & options)) {
			    if (!element.equals(old.getElement())) {
				result = null == old ? null : old.getElement();
				return result;
			    }
			}
		    }

		    // The new version is derived from the old entry's version, so versions advance per id.
		    range.revise(getNextVersion(null == old ? null : old.getVersion(), false),
			    ElasticLabel._Timepoint.getTimepoint());
		    old = array.put(range, range);
		    result = null == old ? null : old.getElement();
		}
		if (result == null) {
		    rangeSizeInc();
		}
	    }
	}
	if (obsolete) {
	    return redirect().put(element, options);
	}
	m_LabelDi.onRevised(this, element, null == old ? 0 : old.getTimePoint(), range.getTimePoint(),
		range.getVersion());

	// m_RangeSize is read outside the lock. A negative value means the count is unknown, so
	// ensureExpand recounts before deciding.
	if (result == null && (m_RangeSize < 0 || m_RangeSize >= m_LabelDi.getMaxRangeSize())) {
	    ensureExpand();
	}

	return result;
    }

    @SuppressWarnings("unchecked")
    @Override
    public E remove(String id, int options) {
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	RangeElement<E> old = null;
	E result = null;
	boolean obsolete = false;
	synchronized (m_Vo) {
	    obsolete = isObsolete();
	    if (!obsolete) {
		// The key carries only the id, wrapped in WrapId. When nothing matches, null is returned
		// and onRevised is not called.
		old = array.remove(
			new RangeElement<WrapId>(getName(), new WrapId(id), null, RevisionElement._rejected.getTimePoint()));
		if (null == old) {
		    return null;
		}
		reset();
		result = (E) old.getElement();
	    }
	}
	if (obsolete) {
	    return redirect().remove(id, options);
	}
	// The reported version comes from getNextVersion with the removal flag set. The new time point
	// is the current one.
	m_LabelDi.onRevised(this, result, old.getTimePoint(), ElasticLabel._Timepoint.getTimepoint(),
		getNextVersion(old.getVersion(), true));
	return result;
    }

    @Override
    public void removeAll() {
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	array.removeRange(m_RangeBegin, m_RangeEnd);
	reset();
    }

    @Override
    public E get(String id) {
	if (isObsolete()) {
	    return m_LabelDi.getLabel(getName()).get(id);
	}
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	RangeElement<E> range = array
		.find(new RangeElement<WrapId>(getName(), new WrapId(id), null, RevisionElement._rejected.getTimePoint()));
	if (null == range) {
	    return null;
	}
	return range.getElement();
    }

    @Override
    public ResultPage<E> searchRange(String fromId, String toId) {
	return ArrayUtils.toResultPage(searchRangeList(fromId, toId));
    }

    @Override
    public ResultPage<E> startsWith(String prefix) {
	return ArrayUtils.toResultPage(startsWithList(prefix));
    }

    @Override
    public BigListable<E> searchRangeList(String fromId, String toId) {
	if (isObsolete()) {
	    return m_LabelDi.getLabel(getName()).searchRangeList(fromId, toId);
	}
	RangeElement<? extends LabelElement> begin = new RangeElement<>(getName(), new WrapId(fromId), null, 0);
	RangeElement<? extends LabelElement> end = new RangeElement<>(getName(),
		new WrapId(null == toId ? Misc.UNICODE_REPLACEMENT_STRING : toId), null, 0);

	// A null toId is replaced by Misc.UNICODE_REPLACEMENT_STRING as the upper id.
	return wrap(getMassArray().searchRange(begin, end));
    }

    @Override
    public BigListable<E> startsWithList(String prefix) {
	if (isObsolete()) {
	    return m_LabelDi.getLabel(getName()).startsWithList(prefix);
	}
	// An empty prefix returns the whole label. Otherwise the search runs from the prefix to the
	// prefix followed by Misc.UNICODE_REPLACEMENT_STRING.
	if (Misc.isEmpty(prefix)) {
	    return snapshot();
	}
	return searchRangeList(prefix, new StringBuilder().append(prefix).append(Misc.UNICODE_REPLACEMENT_STRING).toString());
    }

    @Override
    @SuppressWarnings("unchecked")
    public RevisionElement<E> getRevisionElement(String id) {
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	// Returns the stored RangeElement itself, which carries its version and time point.
	RangeElement<E> range = array.find(new RangeElement<WrapId>(getName(), new WrapId(id), null, 0));
	return range;
    }

    /**
     * Returns 1 for a removal or a replaced entry and 0 for a null element, which is logged and
     * ignored. It returns -1 when a new entry was inserted, which tells sync that the count grew.
     */
    private int revise0(RevisionElement<? extends E> revision) {
	// A version tagged as removed deletes the entry by id and invalidates both counts.
	if (VersionTags.isRemoved(revision.getVersion())) {
	    RangeElement<WrapId> rangeElement = new RangeElement<WrapId>(getName(), new WrapId(revision.getId()), null, 0);
	    getMassArray().remove(rangeElement);
	    reset();
	    return 1;
	}
	E element = revision.getElement();
	if (null == element) {
	    StringBuilder sb = new StringBuilder();
	    sb.append(getName()).append("[").append(bigSize()).append("]R").append(" revise null element:")
		    .append(revision).append("\n");
	    // 打印栈...
	    _Logger.error(Misc.printStackTrace(Thread.currentThread(), sb).toString());
	    return 0;
	}

	RangeElement<E> range = new RangeElement<E>(getName(), element, revision.getVersion(),
		revision.getTimePoint());
	RangeElement<E> old = getMassArray().put(range, range);
	if (null == old) {
	    rangeSizeInc();
	    return -1;
	}
	return 1;
    }

    /**
     * Obsolete labels rely on m_LabelDi handing out their replacement, so getting this label back
     * is treated as an illegal state.
     */
    private ElasticLabel<E> redirect() throws IllegalStateException {
	ElasticLabel<E> result = m_LabelDi.getLabel(getName());
	if (this == result) {
	    throw new IllegalStateException(new StringBuilder("不对吧，取回的还是当前作废标签 ").append(this).toString());
	}
	return result;
    }

    @Override
    public void revise(RevisionElement<? extends E> revision) {
	synchronized (m_Vo) {
	    if (!isObsolete()) {
		revise0(revision);
		return;
	    }
	    // 落到后面，不要本身在锁上调用自身，虽然它可重入。
	}
	redirect().revise(revision);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected ResultPage<RevisionElement<E>> getRevisionElements() {
	// The raw cast works because RangeElement implements RevisionElement.
	@SuppressWarnings("rawtypes")
	ResultPage rp = ArrayUtils.toResultPage(getMassArray().searchRange(m_RangeBegin, m_RangeEnd));
	return (ResultPage<RevisionElement<E>>) rp;
    }

    /**
     * 返回上次修订的时间点。
     */
    @SuppressWarnings("unchecked")
    @Override
    public int sync(Revision revision) {
	// Returns -1 when acceptVersion yields the rejected sentinel. Otherwise it returns the
	// previous entry's time point, or 0 when there was none, after applying the revision.
	// ensureExpand runs here while the m_Vo lock is still held.
	synchronized (m_Vo) {
	    if (!isObsolete()) {
		RevisionElement<E> last = (RevisionElement<E>) acceptVersion(revision);
		// 版本已较新，不必处理。
		if (rejected() == last) {
		    return -1;
		}
		int result = null == last ? 0 : last.getTimePoint();
		int ret = revise0((RevisionElement<E>) revision);
		if (-1 == ret) {
		    ensureExpand();
		}
		return result;
		// 落到后面，不要本身在锁上调用自身，虽然它可重入。
	    }
	}
	return redirect().sync(revision);
    }

    private BigListable<E> wrap(final BigListable<RangeElement<E>> ls) {
	// Empty and single-element results are materialized at once. Larger ones are wrapped lazily,
	// and each get unwraps the RangeElement.
	if (0L == ls.bigSize()) {
	    return ArrayUtils.emptyBigListable();
	}
	if (1L == ls.bigSize()) {
	    RangeElement<E> e = ls.get(0);
	    return ArrayUtils.singleton(null == e ? null : e.getElement());
	}
	return new BigListable<E>() {

	    @Override
	    public int size() {
		return (int) (0x7FFFFFFFL & bigSize());
	    }

	    @Override
	    public E get(int index) {
		return get((long) index);
	    }

	    @Override
	    public long bigSize() {
		return ls.bigSize();
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    public E get(long index) {
		RangeElement<E> e = ls.get(index);
		return null == e ? null : e.getElement();
	    }
	};
    }

    @Override
    public int size() {
	return (int) bigSize();
    }

    @Override
    public E get(int index) {
	return get((long) index);
    }

    /**
     * 包装id，作为查找比较时RangeElement的元素。
     */
    private static final class WrapId implements LabelElement {
	final String m_Id;

	WrapId(String id) {
	    m_Id = id;
	}

	@Override
	public String getIdForLabel() {
	    return m_Id;
	}
    }

    @Override
    @SuppressWarnings("unchecked")
    public BigListable<E> snapshot() {
	if (isObsolete()) {
	    return m_LabelDi.getLabel(getName()).snapshot();
	}
	BigListable<RangeElement<E>> e = (BigListable<RangeElement<E>>) getMassArray().searchRange(m_RangeBegin, m_RangeEnd);
	return wrap(e);
    }

    @Override
    public long removeRange(String fromId, String toId) {
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> array = getMassArray();
	synchronized (m_Vo) {
	    if (!isObsolete()) {
		RangeElement<? extends LabelElement> begin = new RangeElement<>(getName(), new WrapId(fromId), null, 0);
		RangeElement<? extends LabelElement> end = new RangeElement<>(getName(),
			new WrapId(null == toId ? Misc.UNICODE_REPLACEMENT_STRING : toId), null, 0);
		long count = array.removeRange(begin, end);
		reset();
		return count;
	    }
	}
	return redirect().removeRange(fromId, toId);
    }

    @Override
    public String toString() {
	return new StringBuilder("{lab:").append(getName()).append(",ref:")
		.append(null == m_Reference ? "" : m_Reference.hashCode()).append(",size:").append(m_Size)
		.append(",hash:").append(hashCode()).append("}").toString();
    }

}
