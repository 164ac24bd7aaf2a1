/*
 * Implements a growable, array-backed list whose backing buffer can be shared, handed out or
 * swapped, on top of the Collection interface. Most mutators grow or shift one buffer in place
 * through ensureCapacity and rangeCheck. The copy-based methods build a fresh buffer or a whole
 * new Array, so holders of the old buffer keep seeing the old contents. Several search methods
 * assume the elements are already ordered by the given ComparatorExt, for example after sort.
 * Read-only views, either ReadOnlyArray or the list wrappers, are built from the current buffer
 * and size, and the iterator rereads the size on every step.
 */
package com.norsato.tern.util;

import com.norsato.tern.exception.UnsupportedException;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

public class Array<E> implements Iterable<E>, Collection<E>, RandomAccess {
	/**
	 * Backing buffer whose length is the capacity and may exceed m_Size; remove and clear null out
	 * slots past m_Size, while detach and the copy-on-write methods replace the reference instead
	 * of mutating it.
	 */
	protected volatile E[] m_Elements;
	protected volatile int m_Size;

	/**
	 * Shared zero-length buffer used for empty states; with length zero, any insert goes through
	 * ensureCapacity and gets a new buffer, so nothing is ever stored in it.
	 */
	protected final static Object[] _nilElement = new Object[0];

	@SuppressWarnings("unchecked")
	public static <E> Array<E> emptyArray() {
		// One shared empty read-only instance is cast to whatever element type the caller asks
		// for.
		return (Array<E>) _nil;
	}

	@SuppressWarnings("unchecked")
	public static <E> E[] newArray(Class<E> componentType, int size) {
		// Unlike the internal Object[] buffers, this creates an array whose runtime component type
		// is the given class.
		return (E[]) java.lang.reflect.Array.newInstance(componentType, size);
	}

	private final static ReadOnlyArray<Object> _nil = new ReadOnlyArray<Object>() {
		public boolean equals(Object obj) {
			if (obj == null || this == obj) {
				return true;
			}
			return false;
		};
	};

	public Array() {
		this(0);
	}

	public Array(final int initialCapacity) {
		// A zero capacity reuses the shared empty buffer instead of allocating.
		if (initialCapacity == 0) {
			m_Elements = (E[]) _nilElement;
		} else {
			m_Elements = (E[]) new Object[initialCapacity];
		}
	}

	public Array(final Collection<E> c) {
		// The buffer is sized from c.size() so that toArray fills it in place.
		m_Elements = (E[]) new Object[c.size()];
		c.toArray(m_Elements);
		m_Size = c.size();
	}

	public Array(Array<E> array) {
		// A null source is treated as an empty array.
		m_Size = (array == null) ? 0 : array.size();
		if (m_Size == 0) {
			m_Elements = (E[]) _nilElement;
		} else {
			m_Elements = (E[]) new Object[m_Size];
			System.arraycopy(array.m_Elements, 0, m_Elements, 0, m_Size);
		}
	}

	public Array(E[] array) {
		this(array, false);
	}

	public Object[] detach() {
		// Returns the whole buffer, capacity included, so only the first size() slots (read before
		// calling) are elements; this instance is left empty.
		Object[] array = m_Elements;
		m_Elements = (E[]) _nilElement;
		m_Size = 0;
		return array;
	}

	protected void transfer(Array<E> src) {
		if (this == src) {
			return;
		}
		// Takes over the source's buffer and size, then resets the source to empty so the two
		// never share a buffer afterwards.
		m_Elements = src.m_Elements;
		m_Size = src.m_Size;

		src.m_Size = 0;
		src.m_Elements = (E[]) _nilElement;
	}

	public Object[] toArray() {
		Object[] array = new Object[size()];
		System.arraycopy(m_Elements, 0, array, 0, array.length);
		return array;
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] array) {
		int size = size();
		// Too small: a new array with the same runtime component type is created; too large: the
		// slot just after the last element is set to null.
		if (array.length < size) {
			array = (T[]) java.lang.reflect.Array.newInstance(array.getClass().getComponentType(), size);
		}
		System.arraycopy(m_Elements, 0, array, 0, size);
		if (array.length > size) {
			array[size] = null;
		}
		return array;
	}

	public Object[] getSafeArray() {
		// Returns the live buffer without copying; its length is the capacity, not size().
		return m_Elements;
	}

	/**
	 * 该构造函数会使用array
	 *
	 * @param array
	 * @param isAttach
	 *            是否获取其所对应的数组引用
	 */
	public Array(final E[] array, boolean isAttach) {
		if (array == null) {
			m_Elements = (E[]) _nilElement;
		} else {
			if (isAttach) {
				// Attaching shares the caller's array, so later writes through either side are
				// visible to both; otherwise the contents are copied into a fresh Object buffer.
				m_Elements = array;
			} else {
				m_Elements = (E[]) new Object[array.length];
				System.arraycopy(array, 0, m_Elements, 0, array.length);
			}
			m_Size = array.length;
		}
	}

	public int size() {
		return m_Size;
	}

	public E get(int index) {
		// Bounds are checked against m_Size, not the capacity, so slots past the end are
		// unreachable here.
		rangeCheck(index);
		return m_Elements[index];
	}

	public E set(int index, E element) {
		rangeCheck(index);
		E old = m_Elements[index];
		m_Elements[index] = element;
		return old;
	}

	public boolean add(E element) {
		ensureCapacity(m_Size + 1);
		m_Elements[m_Size++] = element;
		return true;
	}

	public boolean add(int index, E element) {
		if (index > m_Size || index < 0)
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + m_Size);
		ensureCapacity(m_Size + 1);
		// Shifts the tail right by one to open the slot; with size 3 and index 1, elements 1 and 2
		// move to 2 and 3.
		System.arraycopy(m_Elements, index, m_Elements, index + 1, m_Size - index);
		m_Elements[index] = element;
		m_Size++;
		return true;
	}

	public void addByCow(int index, E element) {
		if (index > m_Size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + m_Size);
		}
		// A new buffer exactly one longer is built and swapped in, so the previous buffer is never
		// written and whoever still holds it keeps the old contents.
		Object[] elements = new Object[m_Size + 1];
		if (index > 0) {
			System.arraycopy(m_Elements, 0, elements, 0, index);
		}
		if (m_Size > index) {
			System.arraycopy(m_Elements, index, elements, index + 1, m_Size - index);
		}
		elements[index] = element;

		m_Elements = (E[]) elements;
		m_Size++;
	}

	public boolean addAll(Array<E> c) {
		if (c == null || c.size() == 0) {
			return true;
		}
		ensureCapacity(m_Size + c.size());
		Object[] a = c.m_Elements;

		// Copies straight from the other array's buffer; only its first size() slots are taken.
		System.arraycopy(a, 0, m_Elements, m_Size, c.size());
		m_Size += c.size();
		return true;
	}

	public boolean addAll(Array<E> c, int offset, int count) {
		if (c == null || count == 0) {
			return true;
		}
		// Both ends of the source slice are checked, so offset 2 and count 3 need the source to
		// have at least 5 elements.
		c.rangeCheck(offset);
		c.rangeCheck(offset + count - 1);
		ensureCapacity(m_Size + count);
		Object[] a = c.m_Elements;

		System.arraycopy(a, offset, m_Elements, m_Size, count);
		m_Size += count;
		return true;
	}

	public boolean addAll(E[] c) {
		ensureCapacity(m_Size + c.length);
		System.arraycopy(c, 0, m_Elements, m_Size, c.length);
		m_Size += c.length;
		return true;
	}

	public boolean replace(Array<E> c) {
		// clear(true) drops the current buffer for the shared empty one, so the following addAll
		// allocates a fresh buffer.
		clear(true);
		return addAll(c);
	}

	public boolean replace(E[] c) {
		clear(true);
		return addAll(c);
	}

	public boolean replace(Collection<? extends E> c) {
		clear(true);
		return addAll(c);
	}

	/**
	 * 如果index <= m_Size执行add(index,element)否则执行set(index, element)
	 *
	 * @param index
	 * @param element
	 */
	public void addAtGrow(int index, E element) {
		if (index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + m_Size);
		}
		if (index <= m_Size) {
			add(index, element);
		} else {
			// Past the end: capacity grows to index+1 and size jumps there; the slots between the
			// old size and index are not written by this method.
			ensureCapacity(index + 1);
			m_Elements[index] = element;
			m_Size = index + 1;
		}
	}

	public E remove(int index) {
		rangeCheck(index);
		E oldValue = m_Elements[index];

		int numMoved = m_Size - index - 1;
		if (numMoved > 0)
			System.arraycopy(m_Elements, index + 1, m_Elements, index, numMoved);
		// Nulling the vacated last slot keeps the rule that slots past m_Size hold no references.
		m_Elements[--m_Size] = null; // Let gc do its work
		return oldValue;
	}

	public void remove(int index, int count) {
		if (count == 0) {
			return;
		}
		rangeCheck(index);
		rangeCheck(index + count - 1);

		// Example: size 5, remove(1, 2) moves elements 3 and 4 down to 1 and 2, then the loop
		// nulls slots 4 and 3 and leaves size 3.
		int numMoved = m_Size - index - count;
		if (numMoved > 0)
			System.arraycopy(m_Elements, index + count, m_Elements, index, numMoved);
		// Let gc do its work
		count = m_Size - count;
		while (m_Size > count) {
			m_Elements[--m_Size] = null;
		}
	}

	public int indexOf(Object elem) {
		// Null is matched by identity; anything else by elem.equals, so the searched object's
		// equals decides.
		if (elem == null) {
			for (int i = 0; i < m_Size; i++)
				if (m_Elements[i] == null)
					return i;
		} else {
			for (int i = 0; i < m_Size; i++)
				if (elem.equals(m_Elements[i]))
					return i;
		}
		return -1;
	}

	public int lastIndexOf(Object elem) {
		if (elem == null) {
			for (int i = m_Size - 1; i >= 0; i--)
				if (m_Elements[i] == null)
					return i;
		} else {
			for (int i = m_Size - 1; i >= 0; i--)
				if (elem.equals(m_Elements[i]))
					return i;
		}
		return -1;
	}

	public void move(int from, int to) {
		if (from == to) {
			return;
		}
		rangeCheck(from);
		rangeCheck(to);
		E m = m_Elements[from];
		if (from > to) {
			// Moving backwards shifts the range to..from-1 up by one; moving forwards shifts
			// from+1..to down by one; the saved element then goes into slot to.
			System.arraycopy(m_Elements, to, m_Elements, to + 1, from - to); // 挪动
		} else {
			System.arraycopy(m_Elements, from + 1, m_Elements, from, to - from); // 挪动
		}
		m_Elements[to] = m; // 替换
	}

	public void clear() {
		clear(false);
	}

	public void clear(boolean isVacuum) {
		// Small arrays keep their buffer and just null the used slots; larger ones, or a vacuum
		// request, swap in the shared empty buffer so the old storage can be collected.
		if (m_Size <= 128 && !isVacuum) {
			for (int i = 0; i < m_Size; i++) {
				m_Elements[i] = null;
			}
		} else {
			m_Elements = (E[]) _nilElement;
		}
		m_Size = 0;
	}

	public void trimToSize() {
		int oldCapacity = m_Elements.length;
		// Shrinks capacity to exactly size; with size 0 a new zero-length buffer is allocated.
		if (m_Size < oldCapacity) {
			Object oldData[] = m_Elements;
			m_Elements = (E[]) new Object[m_Size];
			System.arraycopy(oldData, 0, m_Elements, 0, m_Size);
		}
	}

	public void reverse() {
		int size = size();
		int mid = (size >> 1);
		int j = size - 1;
		E swap;
		// Swaps pairs from both ends up to the midpoint; with an odd size the middle element stays
		// put.
		for (int i = 0; i < mid; i++, j--) {
			swap = m_Elements[i];
			m_Elements[i] = m_Elements[j];
			m_Elements[j] = swap;
		}
	}

	public int allocatedSize() {
		return m_Elements.length;
	}

	public void sort(Comparator<? super E> c) {
		// Only the first m_Size slots are sorted, so the null tail never reaches the comparator.
		Arrays.sort(m_Elements, 0, m_Size, c);
	}

	@SuppressWarnings("unchecked")
	public <K> E getBySort(final ComparatorExt<? super E, K> c, K val) {
		Object[] list = m_Elements;
		// On an empty array high is -1, the search returns Integer.MIN_VALUE, and null is
		// returned.
		int idx = binarySearch((E[]) list, c, val, 0, size() - 1);
		if (idx >= 0) {
			return (E) list[idx];
		} else {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public <K> int binarySearch(final ComparatorExt<? super E, K> c, K val) {
		return binarySearch(c, val, 0, size() - 1);
	}

	public <K> int binarySearch(final ComparatorExt<? super E, K> c, K val, int low, int high) {
		// An empty array returns -1 before any compare.
		if (size() == 0) {
			return -1;
		}
		return binarySearch(m_Elements, c, val, low, high);
	}

	@SuppressWarnings("unchecked")
	public static <E, K> int binarySearch(E[] array, ComparatorExt<? super E, K> c, K val, int low, int high) {
		int ret;
		int mid;
		// Example with keys 10, 20, 30 and val 25: mid 1 gives low 2, mid 2 gives high 1, loop
		// ends with low 2, result -3. With val 5, high falls to -1 and Integer.MIN_VALUE is
		// returned instead of a negative insert point.
		while (low <= high) {
			mid = (low + high) >> 1;
			ret = c.compareTo(array[mid], val);
			if (ret < 0) {
				low = mid + 1;
			} else if (ret > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		if (high < 0) {
			return Integer.MIN_VALUE;
		}
		// 如果在c的顺序下 -(low+1)<val，而 low>val
		return -(1 + low);
	}

	public static <E, K> int binarySearch(List<E> list, ComparatorExt<? super E, K> c, K val) {
		return binarySearch(list, c, val, 0, list.size() - 1);
	}

	public static <E, K> int binarySearch(List<E> list, ComparatorExt<? super E, K> c, K val, int low, int high) {
		// List form of the same search; an empty list returns -1, otherwise the results match the
		// array form above.
		if (list.size() == 0) {
			return -1;
		}
		int ret;
		int mid;
		while (low <= high) {
			mid = (low + high) >> 1;
			ret = c.compareTo(list.get(mid), val);
			if (ret < 0) {
				low = mid + 1;
			} else if (ret > 0) {
				high = mid - 1;
			} else {
				return mid;
			}
		}
		if (high < 0) {
			return Integer.MIN_VALUE;
		}
		// 如果在c的顺序下 -(low+1)<val，而 low>val
		return -(1 + low);
	}

	/**
	 * 找到小于val 的索引位置
	 *
	 * @param c
	 * @param val
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <K> int lessOf(final ComparatorExt<? super E, K> c, K val) {
		// Returns the index of the last element that compares below val, or -1. With keys 10, 20,
		// 30 and val 25 the loop ends at low 2, steps back to 1, and 20 < 25 gives 1.
		if (size() == 0) {
			return -1;
		}
		if (c.compareTo(m_Elements[0], val) >= 0) {
			return -1;
		}
		int high = size() - 1;
		// When even the last element is below val the search is skipped.
		if (c.compareTo(m_Elements[high], val) < 0) {
			return high;
		}
		int low = 0;
		int mid;
		int ret;
		while (low < high) {
			mid = (low + high) >> 1;
			ret = c.compareTo(m_Elements[mid], val);
			if (ret >= 0) {
				// 当前值小于mid值
				high = mid;
			} else {
				// 当前值大于等于mid值
				low = mid + 1;
			}
		}
		// low和high所指向的索引是等效正确的
		if (low > 0) {
			low--;
			if (c.compareTo(m_Elements[low], val) < 0) {
				return low;
			}
		}
		return -1;
	}

	/**
	 * 找到大于val 的索引位置
	 *
	 * @param c
	 * @param val
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public <K> int greaterOf(final ComparatorExt<? super E, K> c, K val) {
		// Returns the index of the first element that compares above val, or size() when none
		// does; an empty array gives 0.
		if (size() == 0) {
			return 0;
		}

		int low = 0;
		if (c.compareTo(m_Elements[low], val) > 0) {
			return 0;
		}
		int high = size() - 1;

		int mid;
		int ret;
		// Example with keys 10, 20, 30 and val 20: mid 1 is not above 20 so low becomes 2, and 30
		// > 20 gives 2; with val 30 the final compare fails and size() 3 is returned.
		while (low < high) {
			mid = (low + high) >> 1;
			ret = c.compareTo(m_Elements[mid], val);
			if (ret > 0) {
				// 当前值小于mid值
				high = mid;
			} else {
				// 当前值大于等于mid值
				low = mid + 1;
			}
		}
		// low和high所指向的索引是等效正确的
		if (low >= 0) {
			if (c.compareTo(m_Elements[low], val) > 0) {
				return low;
			}
		}
		return size();
	}

	public List<E> getProtectedList() {
		return new ProtectedList<E>(this);
	}

	public List<E> getReadOnlyList() {
		// Built from the current buffer and size, so it reflects the state at this call.
		return new FreezedList<E>(m_Elements, size(), true);
	}

	public Array<E> getReadOnlyArray() {
		return new ReadOnlyArray<E>(this);
	}

	public Iterator<E> iterator() {
		return new ArrayIterator<E>(this);
	}

	protected Object clone() throws CloneNotSupportedException {
		// The clone is a shallow copy with its own buffer sized exactly to the element count.
		Array<E> newArray = new Array<E>(this);
		return newArray;
	};

	public boolean addAll(Collection<? extends E> c) {
		// The buffer is grown before copying so the c.size() elements fit after the current ones.
		ensureCapacity(m_Size + c.size());
		Object[] a = c.toArray();

		System.arraycopy(a, 0, m_Elements, m_Size, c.size());
		m_Size += c.size();
		return true;
	}

	@Override
	public boolean contains(Object o) {
		if (-1 != indexOf(o))
			return true;
		return false;
	}

	@Override
	public boolean containsAll(Collection<?> c) {
		for (Object o : c)
			if (!contains(o)) {
				return false;
			}

		return true;
	}

	@Override
	public boolean isEmpty() {
		if (size() == 0)
			return true;
		return false;
	}

	@Override
	public boolean remove(Object o) {
		int idx = indexOf(o);
		if (-1 == idx)
			return false;

		remove(idx);
		return true;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		for (Object o : c) {
			// remove(Object) drops one match per call, so looping removes every occurrence of each
			// element of c.
			while (remove(o)) {
				modified = true;
			}
		}
		return modified;
	}

	@Override
	public boolean retainAll(Collection<?> c) {

		boolean modified = false;
		// Walking from the end means a removal only shifts elements that have already been
		// checked.
		for (int i = size() - 1; i >= 0; i--) {
			if (!c.contains(get(i))) {
				remove(i);
				modified = true;
			}
		}
		return modified;
	}

	public Array<E> subArray(int fromIndex, int toIndex) {
		rangeCheck(fromIndex);
		rangeCheck(toIndex - 1);
		// Both range checks require fromIndex < toIndex; the slice is then copied and copied again
		// by the array constructor.
		Object[] sub = new Object[toIndex - fromIndex];
		System.arraycopy(m_Elements, fromIndex, sub, 0, sub.length);
		return new Array<E>((E[]) sub);
	}

	public List<E> subList(int fromIndex, int toIndex) {
		// Cases are tried in order: whole range, empty range, one element, then a copied slice in
		// a read-only list.
		if (fromIndex == 0 && toIndex == size()) {
			return getReadOnlyList();
		}
		if (fromIndex == toIndex && fromIndex >= 0 && toIndex <= size()) {
			return Collections.emptyList();
		}
		rangeCheck(fromIndex);
		rangeCheck(toIndex - 1);

		if (fromIndex == toIndex) {
			return Collections.emptyList();
		}
		if (1 + fromIndex == toIndex) {
			return Collections.singletonList(m_Elements[fromIndex]);
		}

		Object[] sub = new Object[toIndex - fromIndex];
		System.arraycopy(m_Elements, fromIndex, sub, 0, sub.length);
		return new FreezedList<E>(sub, sub.length, true);
	}

	/**
	 * 使用拷贝添加数据
	 *
	 * @param index
	 * @param element
	 * @return
	 */
	public Array<E> copyAndAdd(int index, E element) {
		if (index > m_Size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + m_Size);
		}
		// Builds a new Array of size+1 and leaves this one untouched; elements before index are
		// copied as they are, and the rest land one slot later.
		Array<E> newArray = new Array<E>(m_Size + 1);
		if (index > 0) {
			System.arraycopy(m_Elements, 0, newArray.m_Elements, 0, index);
		}
		if (index < m_Size) {
			System.arraycopy(m_Elements, index, newArray.m_Elements, index + 1, m_Size - index);
		}
		newArray.m_Elements[index] = element;
		newArray.m_Size = m_Size + 1;
		return newArray;
	}

	/**
	 * 使用拷贝删除数据
	 *
	 * @param index
	 * @param count
	 * @return
	 */
	public Array<E> copyAndRemove(int index, int count) {
		if (count == 0) {
			// A zero count returns this same instance, not a copy.
			return this;
		}
		rangeCheck(index);
		rangeCheck(index + count - 1);

		final int newSize = m_Size - count;
		Array<E> newArray = new Array<E>(newSize);

		if (index > 0) {
			System.arraycopy(m_Elements, 0, newArray.m_Elements, 0, index);
		}

		// Example: size 5, index 1, count 2 gives newSize 3; element 0 is copied, then elements 3
		// and 4 land at 1 and 2.
		int numMoved = newSize - index;
		// 这里获取差值是因为存在删除的情况
		if (numMoved > 0) {
			System.arraycopy(m_Elements, index + count, newArray.m_Elements, index, numMoved);
		}

		newArray.m_Size = newSize;
		return newArray;
	}

	/**
	 * 使用拷贝替换数据，size一直会是等长度的数据
	 *
	 * @param index
	 * @param element
	 * @return
	 */
	public Array<E> copyAndReplace(int index, E element) {
		if (index > m_Size || index < 0) {
			throw new IndexOutOfBoundsException("Index: " + index + ", size: " + m_Size);
		}
		// The copy has the same size; only the slot at index differs from this array.
		Array<E> newArray = new Array<E>(m_Size);
		System.arraycopy(m_Elements, 0, newArray.m_Elements, 0, m_Size);

		newArray.m_Elements[index] = element;
		newArray.m_Size = m_Size;
		return newArray;
	}

	/**
	 * 使写与读之间可以分离，但是内存消耗量也相对较大
	 */
	public void copyOnWrite() {
		// Copies into a temporary Array and takes over its exact-size buffer; the old buffer is
		// left unchanged for anyone still holding it, such as getSafeArray callers or a
		// ReadOnlyArray view.
		Array<E> newArray = new Array<E>(this);
		transfer(newArray);
	}

	public void ensureCapacity(int minCapacity) {
		int oldCapacity = m_Elements.length;
		if (minCapacity > oldCapacity) {
			Object oldData[] = m_Elements;
			// Growth is one eighth of the old capacity, capped at 1024, with 4 used when that is
			// zero. Example: capacity 10 gives growBy 1, 11 is rounded up to 12, and minCapacity
			// wins if it is larger.
			int growBy = (oldCapacity >> 3);
			if (growBy > 1024) {
				growBy = 1024;
			} else if (growBy == 0) {
				growBy = 4;
			}
			// round the new capacity up to a multiple of 4
			int newCapacity = ((oldCapacity + growBy) & 0x3);
			if (newCapacity != 0) {
				newCapacity = (oldCapacity + growBy) + (4 - newCapacity);
			} else {
				newCapacity = oldCapacity + growBy;
			}

			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}
			m_Elements = (E[]) new Object[newCapacity];
			// Only the used prefix is copied; the new tail slots start out null.
			if (m_Size > 0) {
				System.arraycopy(oldData, 0, m_Elements, 0, m_Size);
			}
		}
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Delegates to the other object's equals, unless that is another Array (it would call back).
		return !(obj instanceof Array) && obj.equals(this);
	}

	/**
	 * Checks if the given index is in range. If not, throws an
	 * IndexOutOfBoundsException.
	 */
	private final void rangeCheck(int index) {
		// Valid indices are 0 to m_Size-1; the capacity past that is never considered.
		if (index >= 0 && index < m_Size) {
			return;
		}
		throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + m_Size);
	}

	/**
	 * A single shared exception instance, so its stack trace comes from class initialisation, not
	 * from the failing call.
	 */
	final static UnsupportedOperationException UNSUPPORTED = new UnsupportedOperationException("The List is readonly!");

	protected static class ReadOnlyArray<E> extends Array<E> {
		private ReadOnlyArray(Array<E> src) {
			// Shares the source's buffer and snapshots its size, so later set calls on the source
			// are visible here, but growth of the source into a new buffer is not.
			m_Elements = src.m_Elements;
			m_Size = src.m_Size;
		}

		private ReadOnlyArray() {
			super(0);
		}

		@Override
		public boolean add(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		public boolean add(E element) {
			throw new UnsupportedException("此功能不支持");
		}

		public boolean addAll(Array<E> c) {
			throw new UnsupportedException("此功能不支持");
		}

		public boolean addAll(Collection<? extends E> c) {
			throw new UnsupportedException("此功能不支持");
		}

		public boolean addAll(E[] c) {
			throw new UnsupportedException("此功能不支持");
		}

		public void addAtGrow(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		public Array<E> copyAndAdd(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		public Array<E> copyAndRemove(int index, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		public Array<E> copyAndReplace(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public E set(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public E remove(int index) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void remove(int index, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void clear(boolean isVacuum) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void addByCow(int index, E element) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public boolean addAll(Array<E> c, int offset, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void sort(Comparator<? super E> c) {
		}

		@Override
		public Object[] toArray() {
			return super.toArray();
		}

		@Override
		public <T> T[] toArray(T[] array) {
			return super.toArray(array);
		}

	}

	protected static class ArrayIterator<E> implements Iterator<E> {
		final Array<? extends E> m_Array;
		int m_Pointer = 0;

		public ArrayIterator(Array<? extends E> array) {
			m_Array = array;
		}

		public boolean hasNext() {
			// The size is reread on every call, so elements added during iteration are still
			// visited.
			if (m_Pointer < m_Array.size()) {
				return true;
			}
			return false;
		}

		public E next() {
			// Reading past the end fails in get's range check with IndexOutOfBoundsException.
			return m_Array.get(m_Pointer++);
		}

		public void remove() {
			throw UNSUPPORTED;
		}

	}

}
