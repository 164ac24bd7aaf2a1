/*
 * Holds at most one element per label in m_Vo.element and switches to a multi-element label when a
 * second id arrives. On a conflicting id, m_LabelDi.expand(this) is asked for a replacement; if
 * another label comes back, this one clears its element, sets m_IsObsolete and forwards the call
 * there, and most later calls forward through m_LabelDi.getLabel(getName()). Writes run under the
 * lock from m_LabelDi, which is released before any forwarding and before dirty()/onRevised run.
 * Each write derives a new version with getNextVersion and takes a timepoint from
 * ElasticLabel._Timepoint.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTags;

import java.util.concurrent.locks.Lock;

public class SingleLabel<E extends LabelElement> extends AbstractElasticLabel<E> implements RevisionElement<E> {

	/**
	 * 当存在单元素，而修改成集合时，原单元素标识将被清理
	 */
	protected volatile boolean m_IsObsolete;

	public SingleLabel(LabelDi<E> di, LabelVo<E> vo) {
		super(di, vo);
	}

	@Override
	public int getMode() {
		return 3;
	}

	@Override
	public ResultPage<E> resultPage() {
		// Once obsolete, the replacement label answers, so callers still holding this instance see
		// current data.
		if (isObsolete()) return m_LabelDi.getLabel(getName()).resultPage();
		E e = getElement();
		if (e == null) return ResultPages.empty();
		return ResultPages.singleton(e);
	}

	@Override
	public long bigSize() {
		if (isObsolete()) return m_LabelDi.getLabel(getName()).bigSize();
		return getElement() == null ? 0 : 1;
	}

	@Override
	public E get(long index) {
		if (isObsolete()) return (E) m_LabelDi.getLabel(getName()).get(index);
		E v = getElement();
		if (0L == index && v != null) return v;
		throw new IndexOutOfBoundsException();
	}

	@Override
	public int onCacheCleanup(int level) {
		cleanup();
		return 2;
	}

	/**
	 * The lock is fetched from m_LabelDi on each call and is not held in this object.
	 */
	private Lock getLock() {
		return m_LabelDi.getSingleLabelLock();
	}

	private boolean isObsolete() {
		return m_IsObsolete;
	}

	private void dirty() {
		m_LabelDi.onChange(this);
	}

	@Override
	public void add(E element, int options) {
		int former = 0;
		ElasticLabel<E> label = this;
		Lock lock = getLock();
		lock.lock();
		ElementVo<E> evo = null;
		try {
			if (isObsolete()) {
				// The lock is released and nulled before forwarding, so the finally block skips a
				// second unlock and the target label runs without this lock held; the other
				// methods follow the same pattern.
				lock.unlock();
				lock = null;
				m_LabelDi.getLabel(getName()).add(element, options);
				return;
			}
			evo = getVo().element;
			// 需要扩容成多元素
			if (evo != null && evo.value != null) {
				label = m_LabelDi.expand(this);
				// 如果发生了扩容，则清理重复的
				if (this != label) {
					// The element is reset to ElementVo.nil() so this instance stops answering;
					// the new element reaches the expanded label only after the lock is dropped.
					m_Vo.element = ElementVo.nil();
					m_IsObsolete = true;
				}
			}
			if (this == label) {
				former = getTimePoint();
				evo = new ElementVo<>(element, getNextVersion(getVersion(), false), ElasticLabel._Timepoint.getTimepoint());
				m_Vo.element = evo;
			}
		} finally {
			if (lock != null) lock.unlock();
		}
		// 外部修改
		if (this == label) {
			dirty();
			m_LabelDi.onRevised(this, element, former, evo.timePoint, evo.version);
		} else
			label.add(element, options);
	}

	public E getElement() {
		ElementVo<E> evo = getVo().element;
		return evo == null ? null : evo.value;
	}

	@Override
	public E put(E element, int options) {
		Lock lock = getLock();
		lock.lock();
		int former = 0;
		ElementVo<E> evo = null;
		E ret;
		try {
			if (isObsolete()) {
				lock.unlock();
				lock = null;
				return m_LabelDi.getLabel(getName()).put(element, options);
			}
			// 资源数据完全一致
			ret = getElement();
			// Same id: if options bit 2 is set or the content is equal, nothing is written and the
			// old element is returned, unless bit 0x10 is set; then control falls through with evo
			// null, so dirty() runs but onRevised is skipped. Example: options 0x12 with an equal
			// element calls dirty() and returns ret.
			if (ret != null && ret.getIdForLabel().equals(element.getIdForLabel())) {
				if ((2 == (2 & options)) || element.equals(ret)) {
					if (0x10 != (0x10 & options)) return ret;
				} else {
					former = getTimePoint();
					evo = new ElementVo<>(element, getNextVersion(getVersion(), false), ElasticLabel._Timepoint.getTimepoint());
					m_Vo.element = evo;
				}
			}
			// 资源不一致需要扩容成多元素
			else {
				// 存在原值，扩容后插入
				if (ret != null) {
					ElasticLabel<E> label = m_LabelDi.expand(this);
					// If expand returns this label, the old element is overwritten by the new one
					// below.
					if (this != label) {
						// 清理重复的
						m_Vo.element = ElementVo.nil();
						m_IsObsolete = true;
						lock.unlock();
						lock = null;
						return label.put(element, options);
					}
				}
				former = getTimePoint();
				evo = new ElementVo<>(element, getNextVersion(getVersion(), false), ElasticLabel._Timepoint.getTimepoint());
				m_Vo.element = evo;
			}
		} finally {
			if (lock != null) lock.unlock();
		}

		dirty();
		if (evo != null)
			m_LabelDi.onRevised(this, element, former, evo.timePoint, evo.version);
		// Returns the element held before the call, or null when the label was empty.
		return ret;
	}

	@Override
	public E remove(String id, int options) {
		Lock lock = getLock();
		lock.lock();
		ElementVo<E> evo;
		E ret;
		int former;
		try {
			if (isObsolete()) {
				lock.unlock();
				lock = null;
				return m_LabelDi.getLabel(getName()).remove(id, options);
			}
			evo = getVo().element;
			ret = getElement();
			// 存在原数据
			if (id != null && ret != null && id.equals(ret.getIdForLabel())) {
				former = getTimePoint();
				evo = new ElementVo<>(null, getNextVersion(getVersion(), true), ElasticLabel._Timepoint.getTimepoint());
				m_Vo.element = evo;
			} else
				return null;
		} finally {
			if (lock != null) lock.unlock();
		}

		dirty();
		m_LabelDi.onRevised(this, ret, former, evo.timePoint, evo.version);
		return ret;
	}

	public E get(String id) {
		if (isObsolete()) return m_LabelDi.getLabel(getName()).get(id);
		E v = getElement();
		if (v == null || !id.equals(v.getIdForLabel())) return null;
		return v;
	}

	public BigListable<E> searchRangeList(String minValue, String maxValue) {
		if (isObsolete()) return m_LabelDi.getLabel(getName()).searchRangeList(minValue, maxValue);
		E v = getElement();
		if (v != null) {
			String id = v.getIdForLabel();
			// Both bounds are inclusive here, unlike removeRange: for id "b", searchRangeList("a",
			// "b") returns the element while removeRange("a", "b") removes nothing.
			if ((minValue == null || Misc.compareTo(id, minValue) >= 0) && (maxValue == null || Misc.compareTo(id, maxValue) <= 0))
				return ArrayUtils.singleton(v);
		}
		return ArrayUtils.emptyBigListable();
	}

	public BigListable<E> startsWithList(String startValue) {
		if (isObsolete()) return m_LabelDi.getLabel(getName()).startsWithList(startValue);
		E v = getElement();
		if (v != null) {
			// A startValue for which Misc.isEmpty holds matches any element.
			if (Misc.isEmpty(startValue)) return ArrayUtils.singleton(v);
			String id = v.getIdForLabel();
			if (id.startsWith(startValue)) return ArrayUtils.singleton(v);
		}
		return ArrayUtils.emptyBigListable();
	}

	public ResultPage<E> searchRange(String minValue, String maxValue) {
		if (isObsolete()) return m_LabelDi.getLabel(getName()).searchRange(minValue, maxValue);
		E v = getElement();
		if (v != null) {
			String id = v.getIdForLabel();
			// Same inclusive bounds as searchRangeList, returned as a ResultPage.
			if ((minValue == null || Misc.compareTo(id, minValue) >= 0) && (maxValue == null || Misc.compareTo(id, maxValue) <= 0))
				return ResultPages.singleton(v);
		}
		return ResultPages.empty();
	}

	public ResultPage<E> startsWith(String startValue) {
		if (isObsolete()) return m_LabelDi.getLabel(getName()).startsWith(startValue);
		E v = getElement();
		if (v != null) {
			if (Misc.isEmpty(startValue)) return ResultPages.singleton(v);
			String id = v.getIdForLabel();
			if (id.startsWith(startValue)) return ResultPages.singleton(v);
		}
		return ResultPages.empty();
	}

	public void removeAll() {
		// The element is read without the lock; remove checks the id again under the lock, so a
		// concurrent change turns this into a no-op.
		E v = getElement();
		if (v != null)
			remove(v.getIdForLabel(), 0);
	}

	//////////////////////////////////////////////////////////////////////////
	//
	// RevisionElement
	//
	//////////////////////////////////////////////////////////////////////////
	@Override
	public RevisionElement<E> getRevisionElement(String id) {
		// The label itself acts as the revision element when the id matches.
		E v = getElement();
		if (v != null && id.equals(v.getIdForLabel()))
			return this;
		return null;
	}

	@Override
	public String getVersion() {
		ElementVo<E> evo = getVo().element;
		return evo == null ? null : evo.version;
	}

	@Override
	public int getTimePoint() {
		ElementVo<E> evo = getVo().element;
		// The stored timepoint passes through Revision.fixTimepoint; 0 when no ElementVo exists.
		return evo == null ? 0 : Revision.fixTimepoint(evo.timePoint);
	}

	@Override
	public String toString() {
		return new StringBuilder().
			append("{lab:").append(getName()).
			append(",ref:").append(m_Reference == null ? "" : m_Reference.hashCode()).
			append(",ver:").append(getVersion()).
			append(",tp:").append(getTimePoint()).
			append(",e:").append(getElement()).
			append("}").
			toString();
	}

	/**
	 * Result codes: 1 changed, 0 nothing to do, -1 the incoming id differs from the held one and
	 * the caller must expand. Callers hold the lock. A removal sets the field to null, unlike
	 * remove, which keeps a tombstone.
	 */
	private int revise0(RevisionElement<? extends E> u) {
		E ret = getElement();
		// 将要删除数据
		if (VersionTags.isRemoved(u.getVersion())) {
			if (ret != null && Misc.eq(ret.getIdForLabel(), u.getId())) {
				m_Vo.element = null;
				return 1;
			} else {
				return 0;
			}
		}
		// 同步元素不一致则扩容
		else {
			if (ret != null && !Misc.eq(ret.getIdForLabel(), u.getId()))
				return -1;
			E e = u.getElement();
			// An update without an element is logged with the current stack trace and ignored by
			// returning 0.
			if (e == null) {
				StringBuilder sb = new StringBuilder();
				sb.append(getName()).append("[").append(bigSize()).append("]S revise null element:").
					append(u).append("\n");
				_Logger.error(Misc.printStackTrace(Thread.currentThread(), sb).toString());
				return 0;
			}
			// The version and timepoint are copied from the incoming revision, not generated
			// locally.
			m_Vo.element = new ElementVo<>(e, u.getVersion(), u.getTimePoint());
			return 1;
		}
	}

	public void revise(RevisionElement<? extends E> u) {
		ElasticLabel<E> ext = this;
		Lock lock = getLock();
		lock.lock();
		int ret;
		try {
			if (isObsolete()) {
				lock.unlock();
				lock = null;
				m_LabelDi.getLabel(getName()).revise(u);
				return;
			}
			ret = revise0(u);
			// 扩容操作
			if (-1 == ret) {
				ext = m_LabelDi.expand(this);
				if (this != ext) {
					// 清理重复的
					m_IsObsolete = true;
					m_Vo.element = null;
				}
			}
		} finally {
			if (lock != null) lock.unlock();
		}
		// 无变更则不用继续
		if (ret == 0) return;

		// 扩容
		if (this != ext)
			ext.revise(u);
		else
			dirty();
	}

	protected ResultPage<RevisionElement<E>> getRevisionElements() {
		E v = getElement();
		if (v != null)
			return ResultPages.singleton(this);
		return ResultPages.empty();
	}

	@Override
	public String getId() {
		E e = getElement();
		return e == null ? null : e.getIdForLabel();
	}

	@Override
	public int sync(Revision r) {
		ElasticLabel<E> ext = this;
		Lock lock = getLock();
		lock.lock();
		int last, ret;
		try {
			if (isObsolete()) {
				lock.unlock();
				lock = null;
				return m_LabelDi.getLabel(getName()).sync(r);
			}
			// 存在冲突
			RevisionElement<E> re = acceptVersion(r);
			if (rejected() == re)
				return -1;
			// last is the timepoint of the previously accepted element, or 0 if none, and a
			// non-expanded sync returns it; after expansion, the expanded label's sync supplies
			// the result.
			last = (re == null ? 0 : re.getTimePoint());
			ret = revise0((RevisionElement<? extends E>) (RevisionElement) r);
			// 扩容操作
			if (-1 == ret) {
				ext = m_LabelDi.expand(this);
				if (this != ext) {
					m_IsObsolete = true;
					m_Vo.element = null;
				}
			}
		} finally {
			if (lock != null) lock.unlock();
		}
		// 无变更则不用继续
		if (ret == 0) {
			return last;
		}

		// 扩容
		if (this != ext)
			return ext.sync(r);
		else {
			dirty();
			return last;
		}
	}

	@Override
	public int size() {
		// Unlike bigSize, this reads the local element without checking the obsolete flag;
		// get(int) and snapshot below do the same.
		return getElement() == null ? 0 : 1;
	}

	@Override
	public E get(int index) {
		E v = getElement();
		if (index == 0 && v != null) return v;
		throw new IndexOutOfBoundsException();
	}

	@Override
	public BigListable<E> snapshot() {
		E e = getElement();
		if (e == null) {
			return ArrayUtils.emptyBigListable();
		}
		return ArrayUtils.singleton(e);
	}

	@Override
	public long removeRange(String min, String max) {
		Lock lock = getLock();
		lock.lock();
		try {
			if (isObsolete()) {
				lock.unlock();
				lock = null;
				return m_LabelDi.getLabel(getName()).removeRange(min, max);
			}
			E v = getElement();
			if (v == null) return 0L;
			String id = v.getIdForLabel();
			// The element is removed only when its id lies in [min, max) (a null bound is open),
			// and the result is then 1.
			if (id == null || !((min == null || Misc.compareTo(id, min) >= 0) && (max == null || Misc.compareTo(id, max) < 0))) {
				return 0L;
			}
			// Same tombstone form as remove, but no onRevised is sent; the finally block releases
			// the lock before dirty() runs.
			m_Vo.element = new ElementVo<>(null, getNextVersion(getVersion(), true), ElasticLabel._Timepoint.getTimepoint());
		} finally {
			if (lock != null) lock.unlock();
		}
		dirty();
		return 1;
	}
}
