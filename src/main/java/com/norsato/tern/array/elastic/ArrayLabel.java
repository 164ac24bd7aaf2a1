/*
 * Keeps a label's elements in a sorted big array keyed by element id, which is created from the
 * label's dependency object on first use. Each local write wraps the element in an ArrayElement
 * that carries a version and a timepoint, then reports the change through onRevised with the old
 * and new timepoints. Replicated changes go through sync, which holds the array's own lock while
 * acceptVersion judges the revision and revise applies it. The cleanup methods touch the array
 * only if it is already loaded, so none of them creates it.
 */
package com.norsato.tern.array.elastic;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.util.Misc;
import com.norsato.tern.version.VersionTags;

import java.util.concurrent.locks.Lock;

/**
 * 弹性数组标签的大数组实现。
 * 
 */
public class ArrayLabel<E extends LabelElement> extends AbstractElasticLabel<E> {

	public ArrayLabel(LabelDi<E> di, LabelVo<E> vo) {
		super(di, vo);
	}

	@Override
	public int getMode() {
		return ElasticLabel.MODE_ARRAY;
	}

	protected volatile BigArraySort<ArrayElement<E>, String> m_Array;

	/**
	 * Double-checked locking on the volatile field. The first read skips the monitor once the
	 * array exists. The second read under the lock stops two threads from both calling
	 * getBigArray, where one would overwrite the other's array.
	 */
	protected BigArraySort<ArrayElement<E>, String> getArray() {
		BigArraySort<ArrayElement<E>, String> array = m_Array;
		if (array == null) {
			synchronized (this) {
				array = m_Array;
				if (array == null) {
					array = m_LabelDi.getBigArray(this);
					m_Array = array;
				}
			}
		}
		return array;
	}

	@Override
	public ResultPage<E> resultPage() {
		return ArrayUtils.toResultPage(snapshot());
	}

	@Override
	public long bigSize() {
		return getArray().bigSize();
	}

	@Override
	public E get(long index) {
		ArrayElement<E> e = getArray().get(index);
		return e == null ? null : e.getElement();
	}

	@Override
	public void onGcCleanup(int policy) {
		super.onGcCleanup(policy);
		// Reads the field rather than calling getArray(), so a GC pass never opens an array that
		// was not loaded.
		BigArraySort<ArrayElement<E>, String> array = m_Array;
		if (array != null)
			array.onGcCleanup(policy);
	}

	@Override
	public void cleanup() {
		BigArraySort<ArrayElement<E>, String> array = m_Array;
		if (array != null)
			array.cleanup();
		super.cleanup();
	}

	/**
	 * Returns 2 when nothing is loaded, 1 after an idle trim at level 1, and -1 after a full
	 * cleanup at any other level; level 3 also comes from the label set's cleanup(), which
	 * must leave the array written.
	 */
	@Override
	public int onCacheCleanup(int level) {
		BigArraySort<ArrayElement<E>, String> array = m_Array;
		if (array == null)
			return 2;
		if (1 == level) {
			array.onGcCleanup(POLICY_IDEL);
			return 1;
		}
		array.cleanup();
		return -1;
	}

	@Override
	public void add(E element, int options) {
		BigArraySort<ArrayElement<E>, String> array = getArray();
		// The existing element with this id is not looked up, so onRevised is always given 0 as
		// the old timepoint.
		ArrayElement<E> ae = new ArrayElement<E>(element, getNextVersion(null, false), ElasticLabel._Timepoint.getTimepoint());
		array.add(ae);
		m_LabelDi.onRevised(this, element, 0, ae.getTimePoint(), ae.getVersion());
	}

	@Override
	public E put(E element, int options) {
		BigArraySort<ArrayElement<E>, String> array = getArray();
		ArrayElement<E> ae;
		ArrayElement<E> old;
		E ret;
		// Option bit 2 selects insert-if-absent; for example, options 3 takes this branch and
		// options 1 does not. When addIfAbsent hands back an existing element, that element is
		// returned, and no revision is reported.
		if (2 == (options & 2)) {
			ae = new ArrayElement<E>(element, getNextVersion(null, false), ElasticLabel._Timepoint.getTimepoint());
			old = array.addIfAbsent(ae);
			if (old != null)
				return old.getElement();
			ret = null;
		} else {
			// Holding the array's lock keeps the find, the decision and the put working on the
			// same stored element. The same lock is taken by sync, so local puts and replicated
			// revisions do not interleave.
			Lock lock = array.getLock();
			lock.lock();
			try {
				old = array.find(element.getIdForLabel());
				// The element is written when nothing is stored, when option bit 0x10 forces it,
				// or when it equals the stored one. Otherwise the stored element is returned and
				// nothing is written or reported. For example, options 0x10 overwrites a differing
				// element, while options 0 leaves it in place.
				if (old == null || 0x10 == (options & 0x10) || element.equals(old.getElement())) {
					// The new version is derived from the replaced element's version. Null is
					// passed when there is none.
					ae = new ArrayElement<E>(element, getNextVersion(old == null ? null : old.getVersion(), false),
							ElasticLabel._Timepoint.getTimepoint());
					old = array.put(ae.getId(), ae);
				} else
					return old == null ? null : old.getElement();
			} finally {
				lock.unlock();
			}
			ret = old == null ? null : old.getElement();
		}
		// On the addIfAbsent path, old is null here, so the old timepoint reported is 0.
		m_LabelDi.onRevised(this, element, old == null ? 0 : old.getTimePoint(), ae.getTimePoint(), ae.getVersion());
		return ret;
	}

	@Override
	public E remove(String id, int options) {
		ArrayElement<E> ret = getArray().remove(id);
		if (ret == null)
			return null;
		// A removal is reported with the current timepoint and a version built with the removal
		// flag true. An unknown id returns null with no callback.
		m_LabelDi.onRevised(this, ret.getElement(), ret.getTimePoint(), ElasticLabel._Timepoint.getTimepoint(),
				getNextVersion(ret.getVersion(), true));
		return ret.getElement();
	}

	@Override
	public E get(String id) {
		ArrayElement<E> ret = getArray().find(id);
		return ret == null ? null : ret.getElement();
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
		return ArrayElement.wrap(this.getArray().searchRange(first, last));
	}

	@Override
	public BigListable<E> startsWithList(String prefix) {
		// An empty prefix returns the whole snapshot. Otherwise the lower bound is the prefix
		// itself, and the upper bound is the prefix with Misc.UNICODE_REPLACEMENT_STRING appended.
		if (Misc.isEmpty(prefix))
			return snapshot();
		return this.searchRangeList(prefix, prefix + Misc.UNICODE_REPLACEMENT_STRING);
	}

	@Override
	public void removeAll() {
		this.getArray().removeAll();
	}

	@Override
	public RevisionElement<E> getRevisionElement(String id) {
		ArrayElement<E> ret = getArray().find(id);
		return ret;
	}

	@Override
	public void revise(RevisionElement<? extends E> update) {
		// A removal version deletes by id. An update with a null element is logged with the label
		// name, size and a stack trace, and is then dropped. Otherwise the update's own version
		// and timepoint are stored unchanged. No branch calls onRevised.
		if (VersionTags.isRemoved(update.getVersion())) {
			getArray().remove(update.getId());
			return;
		}
		E element = update.getElement();
		if (element == null) {
			StringBuilder sb = new StringBuilder();
			sb.append(getName()).append("[").append(bigSize()).append("]A revise null element:").append(update).append("\n");
			_Logger.error(Misc.printStackTrace(Thread.currentThread(), sb).toString());
			return;
		}
		ArrayElement<E> ae = new ArrayElement<E>(element, update.getVersion(), update.getTimePoint());
		this.getArray().put(ae.getId(), ae);
	}

	@Override
	protected ResultPage<RevisionElement<E>> getRevisionElements() {
		// The raw cast works because ArrayElement is a RevisionElement, as getRevisionElement also
		// relies on.
		@SuppressWarnings({ "rawtypes", "unchecked" })
		ResultPage<RevisionElement<E>> rp = (ResultPage) ArrayUtils.toResultPage(getArray());
		return rp;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public int sync(Revision revision) {
		BigArraySort<ArrayElement<E>, String> array = getArray();
		Lock lock = array.getLock();
		int last;
		lock.lock();
		try {
			// Returns -1 when acceptVersion yields the rejected() sentinel, compared by identity.
			// Otherwise it returns the timepoint of the element acceptVersion returned, or 0 when
			// that is null, after the revision has been applied.
			RevisionElement<E> re = acceptVersion(revision);
			if ((RevisionElement) rejected() == re)
				return -1;
			last = re == null ? 0 : re.getTimePoint();
			revise((RevisionElement<? extends E>) (RevisionElement) revision);
		} finally {
			lock.unlock();
		}
		return last;
	}

	@Override
	public int size() {
		// Narrows bigSize to int with a plain cast.
		return (int) bigSize();
	}

	@Override
	public E get(int index) {
		return get((long) index);
	}

	@Override
	public BigListable<E> snapshot() {
		return ArrayElement.wrap(getArray().getListable());
	}

	@Override
	public long removeRange(String first, String last) {
		return getArray().removeRange(first, last);
	}

	@Override
	public String toString() {
		// Reads the field directly, so printing a label does not load its array; the superclass
		// format is used until the array exists.
		BigArraySort<ArrayElement<E>, String> array = m_Array;
		if (array == null)
			return super.toString();
		return new StringBuilder("{big:").append(getName()).append(",token:").append(m_Vo.token).append(",ref:").append(m_Reference == null ? ""
				: m_Reference.hashCode()).append(",size:").append(array.bigSize()).append(",hash:").append(hashCode()).append("}").toString();
	}
}
