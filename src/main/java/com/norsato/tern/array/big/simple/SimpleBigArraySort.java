/*
 * Keeps a big array in ascending order of the comparator and answers key lookups by binary search
 * over that order. Every mutating or searching method takes m_Lock, finds a position with
 * binarySearch, lessOf or greaterOf from the base class, then writes through unsafeAdd, unsafeSet
 * or remove. The range methods share one step: start is 0 when first is null, otherwise one past
 * lessOf(first). End is the last index when last is null, otherwise lessOf(last). A start past the
 * array or an end before start yields nothing.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArray;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;

import java.util.concurrent.locks.Lock;

/**
 * 实现按照key的正序排序
 */
public class SimpleBigArraySort<E, K> extends SimpleBigArray<E> implements BigArraySort<E, K> {

	protected final ComparatorExt<E, K> m_Comparator;
	/**
	 * Adapts the key comparator for element-to-element searches: both methods call
	 * m_Comparator.compare with two elements, so inserts and lookups follow the same order.
	 */
	protected final ComparatorExt<E, E> m_ElementComparator = new ComparatorExt<E, E>() {

		@Override
		public int compareTo(E o1, E key) {
			return m_Comparator.compare(o1, key);
		}

		@Override
		public int compare(E o1, E o2) {
			return m_Comparator.compare(o1, o2);
		}

	};

	public SimpleBigArraySort(ComparatorExt<E, K> comparator) {
		m_Comparator = comparator;
	}

	public SimpleBigArraySort(ArrayPersister<E> persist, Flusher flusher, ComparatorExt<E, K> comparator, String name) {
		super(persist, flusher, name);
		m_Comparator = comparator;
	}

	public ComparatorExt<E, K> getComparator() {
		return m_Comparator;
	}

	@Override
	public BigListable<E> getListable() {
		return readonly();
	}

	@Override
	public void add(E value) {
		m_Lock.lock();
		try {
			// The index from greaterOf is used as the insertion point, so the element lands in
			// sorted position without re-sorting.
			final long idx = greaterOf(m_ElementComparator, value);
			super.unsafeAdd(idx, value);
		} finally {
			m_Lock.unlock();
		}
	}

	public void addAll(BigArray<E> array) {
		// Adding the array to itself is skipped, since each insert would grow the array being
		// read.
		if (equals(array)) {
			return;
		}
		m_Lock.lock();
		try {
			for (int i = 0; i < array.bigSize(); i++) {
				final E element = array.get(i);
				final long idx = binarySearch(m_ElementComparator, element);
				// A hit inserts next to the equal element; a miss comes back as -(point+1), so idx
				// -3 inserts at index 2.
				if (idx >= 0) {
					super.unsafeAdd(idx, element);
				} else {
					super.unsafeAdd(-(1 + idx), element);
				}
			}
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public E addIfAbsent(E value) {
		m_Lock.lock();
		try {
			final long idx = binarySearch(m_ElementComparator, value);
			// An equal element already present is returned and the array is left unchanged; a null
			// result means the value was inserted.
			if (idx >= 0) {
				return get(idx);
			}
			super.unsafeAdd(-(1 + idx), value);
		} finally {
			m_Lock.unlock();
		}
		return null;
	}

	// 取得值的下标
	public long indexOf(E value) {
		return binarySearch(m_ElementComparator, value);
	}

	// 查找元素
	@Override
	public E find(K key) {
		m_Lock.lock();
		try {
			final long idx = binarySearch(m_Comparator, key);
			if (idx < 0) {
				return null;
			}
			return get(idx);
		} finally {
			m_Lock.unlock();
		}
	}

	// 移除已有的元素
	@Override
	public E remove(K key) {
		m_Lock.lock();
		try {
			E old = null;
			// Searches again after each removal until no element matches, so every element equal
			// to key goes; the result is the last one removed, or null if none matched.
			for (long idx; (idx = binarySearch(m_Comparator, key)) >= 0;) {
				old = remove(idx);
			}
			return old;
		} finally {
			m_Lock.unlock();
		}

	}

	@Override
	public boolean markChanged(K key) {
		m_Lock.lock();
		try {
			// Marks only the index binarySearch lands on; false when the key is absent.
			final long idx = binarySearch(m_Comparator, key);
			if (idx < 0) {
				return false;
			}
			markChanged(idx);
			return true;
		} finally {
			m_Lock.unlock();
		}
	}

	// 替换已有的元素
	@Override
	public E replace(K key, E value) {
		m_Lock.lock();
		try {
			// The value is written at the key's index without re-sorting, so the order holds only
			// if value compares equal to key.
			final long idx = binarySearch(m_Comparator, key);
			if (idx < 0) {
				return null;
			}
			return unsafeSet(idx, value);
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public boolean markElementChanged(E element) {
		m_Lock.lock();
		try {
			// Several elements may compare equal, so the scan starts just after lessOf and walks
			// that equal run looking for this exact instance, stopping at the first element that
			// compares different.
			final long size = bigSize();
			long idx = lessOf(m_ElementComparator, element);
			idx += 1;
			while (idx < size) {
				final E e = get(idx);
				if (element == e) {
					markChanged(idx);
					return true;
				} else if (m_ElementComparator.compare(element, e) != 0) {
					return false;
				}
				idx++;
			}
			return false;
		} finally {
			m_Lock.unlock();
		}
	}

	// 对区间[first, last)查找
	@Override
	public BigListable<E> searchRange(K first, K last) {
		// This size check runs before the lock is taken, so an empty array returns at once.
		if (0 == bigSize()) {
			return ArrayUtils.emptyBigListable();
		}
		m_Lock.lock();
		try {
			long start;
			if (first == null) {
				start = 0;
			} else {
				start = lessOf(m_Comparator, first);
				start++;
			}

			if (start >= bigSize()) {
				return ArrayUtils.emptyBigListable();
			}

			long end;
			if (last == null) {
				end = bigSize() - 1;
			} else {
				// The last element below last; an element equal to last is left out: [first, last).
				end = lessOf(m_Comparator, last);
			}

			if (end < start) {
				return ArrayUtils.emptyBigListable();
			}
			// subArray takes an exclusive end, hence end + 1.
			return subArray(start, end + 1);
		} finally {
			m_Lock.unlock();
		}
	}

	// 对区间[first, last)查找
	public ResultPage<E> searchRangeOfResultPage(K first, K last) {
		m_Lock.lock();
		try {
			long start;
			if (first == null) {
				start = 0;
			} else {
				start = lessOf(m_Comparator, first);
				start++;
			}

			if (start >= bigSize()) {
				return ResultPages.empty();
			}

			long end;
			if (last == null) {
				end = bigSize() - 1;
			} else {
				end = lessOf(m_Comparator, last);
			}

			if (end < start) {
				return ResultPages.empty();
			}
			// The page keeps only the start index and an int count, and its get reads the array
			// through get when called rather than copying elements here.
			final long count = end - start + 1;
			final int size = (int) count;
			final long from = start;
			return new AbstractResultPage<E>() {

				@Override
				protected E get(int idx) {
					return SimpleBigArraySort.this.get(from + idx);
				}

				@Override
				public int getCount() {
					return size;
				}

			};
		} finally {
			m_Lock.unlock();
		}
	}

	// 对区间[first, last)删除
	@Override
	public long removeRange(K first, K last) {
		m_Lock.lock();
		try {
			long start;
			if (first == null) {
				start = 0;
			} else {
				start = lessOf(m_Comparator, first);
				start++;
			}

			if (start >= bigSize()) {
				return 0;
			}

			long end;
			if (last == null) {
				end = bigSize() - 1;
			} else {
				end = lessOf(m_Comparator, last);
			}

			if (end < start) {
				return 0;
			}

			final long size = end - start + 1;
			// When the span covers the whole array, removeAll clears it in one call.
			if (bigSize() == size) {
				removeAll();
				return size;
			}

			// Removing from end down to start keeps the lower indices valid while higher ones are
			// taken out.
			for (; end >= start; end--) {
				remove(end);
			}

			return size;
		} finally {
			m_Lock.unlock();
		}
	}

	// 对区间[first, last)指定下标删除
	@Override
	public int removeRange(K first, K last, int offset, int count) {
		m_Lock.lock();
		try {
			long start;
			if (first == null) {
				start = 0;
			} else {
				start = lessOf(m_Comparator, first);
				start++;
			}

			if (start >= bigSize()) {
				return 0;
			}

			long end;
			if (last == null) {
				end = bigSize() - 1;
			} else {
				end = lessOf(m_Comparator, last);
			}

			if (end < start) {
				return 0;
			}

			// offset and count select a window inside the range; for range [2,9], offset 3 and
			// count 4 remove indices 5 to 8. A window running past the range stops at its end.
			start += offset;
			if (start > end) {
				return 0;
			}

			final long last2 = start + count - 1;
			if (last2 < end) {
				end = last2;
			}

			final long size = end - start + 1;
			if (bigSize() == size) {
				removeAll();
				return (int) size;
			}

			for (; end >= start; end--) {
				remove(end);
			}

			return (int) size;
		} finally {
			m_Lock.unlock();
		}
	}

	// 区间内指定下标取值
	@Override
	public E getInRange(K first, K last, int offset) {
		m_Lock.lock();
		try {
			long start;
			if (first == null) {
				start = 0;
			} else {
				start = lessOf(m_Comparator, first);
				start++;
			}

			if (start >= bigSize()) {
				// Integer.MIN_VALUE as offset asks for the last element of the range, and an empty
				// range then returns null instead of throwing.
				if (Integer.MIN_VALUE == offset) {
					return null;
				}
				throw new IndexOutOfBoundsException("未有区间：" + first + "~" + last);
			}

			long end;
			if (last == null) {
				end = bigSize() - 1;
			} else {
				end = lessOf(m_Comparator, last);
			}

			if (end < start) {
				if (Integer.MIN_VALUE == offset) {
					return null;
				}
				throw new IndexOutOfBoundsException("未有区间：" + first + "~" + last);
			}

			if (Integer.MIN_VALUE == offset) {
				start = end;
			} else {
				// Otherwise offset counts from the range start: for range [4,7], offset 2 reads
				// index 6, and offset 5 passes end and throws.
				start += offset;
				if (start > end || start > bigSize()) {
					throw new IndexOutOfBoundsException(offset + " 越界，在区间：" + first + "~" + last);
				}
			}

			return get(start);
		} finally {
			m_Lock.unlock();
		}
	}

	// 对区间[first, last)取得大小
	@Override
	public long getRangeCount(K first, K last) {
		m_Lock.lock();
		try {
			long start;
			if (first == null) {
				start = 0;
			} else {
				start = lessOf(m_Comparator, first);
				start++;
			}

			if (start >= bigSize()) {
				return 0;
			}

			long end;
			if (last == null) {
				end = bigSize() - 1;
			} else {
				end = lessOf(m_Comparator, last);
			}

			if (end < start) {
				return 0;
			}

			// For range [3,8] this gives 8 - 3 + 1 = 6.
			return end - start + 1;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * Both delegate to the base-class search, using the key comparator.
	 */
	@Override
	public long lessOf(K val) {
		return lessOf(getComparator(), val);
	}

	@Override
	public long greaterOf(K val) {
		return greaterOf(getComparator(), val);
	}

	public void replace(long index, E value) {
		// An index outside 0 to bigSize()-1 throws before any lock is taken.
		if (index >= 0 && index < bigSize()) {
			// Takes the same lock that remove takes again, which only works if the lock is
			// reentrant; the value is re-inserted at its sorted place rather than at index.
			Lock lock = getLock();
			lock.lock();
			try {
				remove(index);
				super.unsafeAdd(greaterOf(m_ElementComparator, value), value);
			} finally {
				lock.unlock();
			}
		} else {
			throw new IndexOutOfBoundsException(index + "/" + bigSize());
		}
	}

	@Override
	public E put(K key, E value) {
		E old = null;
		m_Lock.lock();
		try {
			final long idx = binarySearch(m_Comparator, key);
			if (idx >= 0) {
				old = get(idx);
				// If the same instance is already stored there is nothing to set, so only that
				// index is marked changed; a different object replaces it. old is the prior
				// element, or null when the key was new.
				if (old != value) {
					unsafeSet(idx, value);
				} else {
					markChanged(idx);
				}
			} else {
				unsafeAdd(-(1 + idx), value);
			}
		} finally {
			m_Lock.unlock();
		}
		return old;
	}

	@Override
	public void addAll(BigListable<E> elements) {
		// Each element goes through add, which locks per element, so the result stays sorted
		// whatever order the source is in.
		final long size = elements.bigSize();
		for (long i = 0; i < size; i++) {
			final E e = elements.get(i);
			add(e);
		}
	}

}
