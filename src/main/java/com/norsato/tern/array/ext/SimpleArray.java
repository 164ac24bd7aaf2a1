/*
 * A growable array-backed list that tracks changes with a dirty flag and a "safed" flag, which
 * tells whether the last change installed a different backing array. Most mutators follow one
 * sequence. ensureCapacity returns either the current array, shifted in place, or a larger new
 * copy with the gap already opened. The caller writes into it, and effect installs it, updates
 * m_Size, fires resized and marks dirty. Once m_Size reaches maxSize, inserts go to overfull,
 * which subclasses may override. The sorted-search helpers (binarySearch, lessOf, greaterOf, put)
 * expect the elements to be ordered by the comparator given.
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.Listable;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.FreezedList;
import com.norsato.tern.util.Misc;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 简单的数组管理类. 该类的性能消耗在复制处. 包括扩容,缩容,复制等,均会消耗CPU资源. 有改变的情况下一律标记 dirty().
 *
 * <P>
 * <STRONG>该类不是线程安全的</STRONG>.添加一个元素需要改变两个成员(m_Elements与m_Size)的值,因而并发读写时可能发生"非法读".
 */
public class SimpleArray<E> implements Array<E>, RandomAccess {

	protected final static Logger _Logger = LoggerFactory.getLogger(SimpleArray.class);
	/**
	 * Log levels are read once at class load, so changing them later does not change whether
	 * ensureCapacity logs.
	 */
	protected final static boolean _DebugEnabled = _Logger.isDebugEnabled(), _TraceEnabled = _Logger.isTraceEnabled();

	/**
	 * Shared zero-length array used by empty instances; effect treats it specially, so installing
	 * it always counts as a new array.
	 */
	protected final static Object[] _nil = new Object[0];

	/**
	 * 10 * 1024 * 1024 = 10,485,760 elements; the default maxSize and the growth ceiling in
	 * ensureCapacity.
	 */
	public final static int MAX_SIZE = 1024 * 1024 * 10;

	/**
	 * Number of used slots; m_Elements.length is the capacity, and slots from m_Size up are
	 * unused.
	 */
	protected volatile int m_Size;
	protected volatile E[] m_Elements;

	/**
	 * STATUS_SAFED is set when effect installs a different array and cleared when it gets the
	 * current one back; STATUS_DIRTY is set by dirty() and cleared only by clean.
	 */
	protected volatile int m_Status;
	public final static int STATUS_SAFED = 1, STATUS_DIRTY = 1 << 1;

	public SimpleArray() {
		m_Elements = (E[]) _nil;
	}

	public SimpleArray(int capacity) {
		if (capacity < 0)
			throw new IllegalArgumentException("capacity need >=0 but " + capacity);
		else if (capacity == 0) {
			m_Elements = (E[]) _nil;
		} else {
			m_Elements = (E[]) allocate(capacity);
		}
	}

	public SimpleArray(Collection<E> colls) {
		if (colls == null || colls.size() == 0) {
			m_Elements = (E[]) _nil;
			return;
		}
		m_Elements = (E[]) allocate(colls.size());
		// The array is exactly colls.size() long, so toArray fills it in place instead of
		// returning another array.
		colls.toArray(m_Elements);
		m_Size = colls.size();
	}

	public SimpleArray(Listable<E> src) {
		int size = src.size();
		m_Elements = (E[]) allocate(size);
		for (int i = 0; i < size; i++) {
			m_Elements[i] = src.get(i);
		}
		m_Size = size;
	}

	/**
	 * 初始化数组大小.只允许系统内部使用
	 */
	public void setSize(int size) {
		// ensureCapacity only grows; a smaller size just lowers m_Size through effect and leaves
		// slots past it as they were.
		E[] elems = ensureCapacity(size, -1, -1);
		effect(elems, size);
	}

	/**
	 * 标记为脏数据.该数组发生了改变
	 */
	public void dirty() {
		m_Status |= STATUS_DIRTY;
	}

	@Override
	public boolean isDirty() {
		if (STATUS_DIRTY == (STATUS_DIRTY & m_Status))
			return true;
		return false;
	}

	/**
	 * 清除脏数据标志
	 */
	@Override
	public void clean(Array<E> persistent) {
		if (persistent instanceof SimpleArray) {
			// Dirty is cleared only when persistent is a SimpleArray holding this exact backing
			// array; any other argument leaves the flag set.
			if (((SimpleArray<E>) persistent).m_Elements == m_Elements) {
				//== 才……
				m_Status &= ~STATUS_DIRTY;
			}
		}
		//其他真是从不知道什么地方的数组过来的……
	}

	/**
	 * 数组已满时调用,可被重载
	 */
	protected void overfull(int pos, E element) {
		// Default when full: the insert is refused. RollingArray overrides this to drop the oldest
		// element.
		throw new IndexOutOfBoundsException("over size: " + maxSize());
	}

	/**
	 * 大小改变,被重载..
	 */
	protected void resized(int resized) {
	}

	/**
	 * 是否填充了它的数组引用
	 */
	public boolean isReferenceSafed() {
		if (STATUS_SAFED == (STATUS_SAFED & m_Status))
			return true;
		return false;
	}

	/**
	 * 返回最大数组容量
	 */
	public int maxSize() {
		// Limit checked by unsafeAdd, replace and add(int, E...) before growing; subclasses may
		// override it.
		return MAX_SIZE;
	}

	/**
	 * 调整完大小后,通知本类相关变更.
	 */
	protected void effect(E[] elements, final int size) {
		// Getting the same array back means it was changed in place, so SAFED is cleared. A
		// different array, or _nil even when already current, is installed and SAFED is set.
		if (elements == m_Elements && _nil != m_Elements) {
			//数组没有发生替换,去掉安全标志
			m_Status &= ~STATUS_SAFED;
		} else {
			m_Elements = elements;
			m_Status |= STATUS_SAFED;
		}
		// A no-change call on an empty array returns without dirty(); every other call marks
		// dirty, even with size and content unchanged. resized gets the signed difference, e.g. 5
		// to 3 passes -2.
		if (size == m_Size) {
			if (size == 0)
				return;
		} else {
			int resized = size - m_Size;
			m_Size = size;
			resized(resized);
		}
		dirty();
	}

	@Override
	public E get(int index) {
		rangeCheck(index);
		return m_Elements[index];
	}

	@Override
	public int size() {
		return m_Size;
	}

	@Override
	public void add(int index, E value) {
		unsafeAdd(index, value);
	}

	/**
	 * 在指定位置增加记录.
	 *
	 * @param index 位置,最大可以等于数组的长度(在数组后增加一条记录)
	 * @param value
	 */
	public void unsafeAdd(int index, E value) {
		// index may equal m_Size to append. The full check comes before any copy, so overfull sees
		// the array untouched.
		overCheck(index);
		if (m_Size >= maxSize()) { //第一个方案是,覆盖最后一个记录,第二个方案是,清除最前一个记录,第三个方案是,无法加入新的记录
			overfull(index, value);
			return;
		}
		// Opens one slot at index: [a,b,c] with spare capacity and index 1 becomes [a,b,b,c] in
		// place, then slot 1 is overwritten, giving [a,x,b,c].
		E[] elems = ensureCapacity(m_Size + 1, index, index + 1); // 空出这段空闲给新记录
		elems[index] = value;
		effect(elems, m_Size + 1);
	}

	@Override
	public void add(E value) {
		// Routed through add(int, E), so overrides of it, such as in the empty instance, also
		// cover appends.
		add(m_Size, value);
	}

	@Override
	public void addAll(Listable<E> f) {
		int sz = f.size();
		for (int i = 0; i < sz; i++) {
			// Appends one element at a time, so growth may happen several times and overfull is
			// consulted for each element past maxSize.
			add(m_Size, f.get(i));
		}
	}

	@Override
	public E set(int index, E value) {
		return unsafeSet(index, value);
	}

	public E update(int index, E value) {
		rangeCheck(index);
		E old = m_Elements[index];
		// Unlike unsafeSet, storing the same reference still marks the array dirty.
		if (old == value) {
			dirty();
			return old;
		}
		// When m_Size fits the capacity, this returns the current array itself, so the write is in
		// place and effect then clears SAFED.
		E[] elems = ensureCapacity(m_Size, -1, -1); //其实无需转移迁移任何数据,只是为了替换引用
		elems[index] = value;

		effect(elems, m_Size);
		return old;
	}

	public E unsafeSet(int index, E value) {
		rangeCheck(index);
		E old = m_Elements[index];
		// Same reference: nothing is written and the dirty flag is left alone.
		if (old == value) {
			return old;
		}
		E[] elems = ensureCapacity(m_Size, -1, -1); //其实无需转移迁移任何数据,只是为了替换引用
		elems[index] = value;

		effect(elems, m_Size);
		return old;
	}

	/**
	 * 不会引起脏标志的改变.
	 *
	 * @param index
	 * @param value
	 * @return
	 */
	public E withoutDirtySet(int index, E value) {
		rangeCheck(index);
		E old = m_Elements[index];
		// Bypasses effect, so neither dirty() nor resized runs; SAFED is set only if a different
		// array came back.
		E[] elems = ensureCapacity(m_Size, -1, -1); //其实无需转移迁移任何数据,只是为了替换引用
		elems[index] = value;
		if (m_Elements != elems) {
			m_Elements = elems;
			m_Status |= STATUS_SAFED;
		}
		return old;
	}

	@Override
	public E remove(int index) {
		return unsafeRemove(index);
	}

	public E unsafeRemove(int index) {
		rangeCheck(index);
		E old = m_Elements[index];
		// Moves the tail left over index. Removing 1 from [a,b,c,d] gives [a,c,d,d], and then the
		// last slot is nulled.
		E[] elems = ensureCapacity(m_Size - 1, index + 1, index);
		effect(elems, m_Size - 1);
		return old;
	}

	@Override
	public void remove(int index, int count) {
		unsafeRemove(index, count);
	}

	/**
	 * 删除记录.
	 *
	 * @return 返回删除了多少条记录
	 */
	public int unsafeRemove(int index, int count) {
		rangeCheck(index);
		// count is clamped to the end: size 5, index 3 and count 10 remove 2 and return 2.
		if (index + count > m_Size) { //最大删除到数组尾
			count = m_Size - index;
		}
		E[] elems = ensureCapacity(m_Size - count, index + count, index);
		effect(elems, m_Size - count);
		return count;
	}

	public List<E> getList() {
		if (m_Size == 0) {
			return Collections.emptyList();
		}
		return new FreezedList<>(m_Elements, m_Size, true);
	}

	public <T> List<T> getList(Class<? super E> valueType) {
		if (m_Size == 0) {
			return Collections.emptyList();
		}
		return new FreezedList(m_Elements, m_Size, true);
	}

	@Override
	public List<E> getList(int fromIndex, int toIndex) {
		// Copies [fromIndex, toIndex) into a new exact-size array before wrapping it.
		Object[] elems = allocate(toIndex - fromIndex);
		System.arraycopy(m_Elements, fromIndex, elems, 0, elems.length);
		return new FreezedList(elems, elems.length, true);
	}

	public List<E> getSafeList() {
		return new FreezedList<E>(m_Elements, m_Size, false);
	}

	protected final void rangeCheck(int index) {
		// Valid read positions are 0..m_Size-1.
		if (index < 0 || index >= m_Size)
			throw new IndexOutOfBoundsException(index + "/" + m_Size);
	}

	protected final void overCheck(int index) {
		// Insert positions may also equal m_Size, which means append.
		if (index < 0 || index > m_Size)
			throw new IndexOutOfBoundsException(index + "/" + m_Size);
	}

	/**
	 * Returns the array callers should write into but does not install it; effect does that. With
	 * vacateBegin and vacateEnd >= 0, elements from vacateBegin move to start at vacateEnd,
	 * opening a gap (insert) or closing one (remove); -1 means no move.
	 */
	protected E[] ensureCapacity(int minCapacity, int vacateBegin, int vacateEnd) {
		if (minCapacity > m_Elements.length) {
			int oldCapacity = m_Elements.length;

			// Grows by an eighth of the old capacity, capped at 1024 and at least 4, then rounded
			// up to a multiple of 16. For example, 0 gives 16, 16 gives 18 and then 32, and 100
			// gives 112.
			int buff = oldCapacity >> 3;
			if (buff > 1024) {
				buff = 1024;
			} else if (buff == 0) {
				buff = 4;
			}

			int newCapacity = oldCapacity + buff;
			//使的newCapacity是16(0xF)的倍数
			int modHexaDeciml = newCapacity & 0xF;
			if (modHexaDeciml != 0) {
				newCapacity = oldCapacity + buff + (16 - modHexaDeciml);
			} else {
				newCapacity = oldCapacity + buff;
			}

			// A larger request wins, e.g. setSize(100) on an empty array allocates 100; maxSize is
			// applied last as a cap.
			if (newCapacity < minCapacity) {
				newCapacity = minCapacity;
			}

			if (newCapacity > maxSize()) {
				newCapacity = maxSize();
			}

			Object[] elems = allocate(newCapacity);

			// With no elements nothing is copied, so ensureCapacity(int) can preallocate.
			if (m_Size > 0) { //不必非要数组有数据,可能是快速扩容
				if (vacateBegin >= 0 && vacateEnd >= 0) {
					System.arraycopy(m_Elements, 0, elems, 0, vacateBegin);
					int len = m_Size - vacateBegin;
					if (len > 0) {
						// Clamps the moved block so it ends at minCapacity.
						if (len + vacateEnd > minCapacity) {
							len = minCapacity - vacateEnd;
						}
						System.arraycopy(m_Elements, vacateBegin, elems, vacateEnd, len);
					}
				} else {
					System.arraycopy(m_Elements, 0, elems, 0, m_Size);
				}
			}
			if (_DebugEnabled) {
				_Logger.debug("alloa new array:" + newCapacity + "/" + minCapacity);
			}
			return (E[]) elems;
		}

		//数组本身没有扩容,只用移动数组处理.
		if (vacateBegin >= 0 && vacateEnd >= 0) {
			// Capacity suffices: the shift happens inside the current array, and System.arraycopy
			// handles overlapping ranges.
			int len = m_Size - vacateBegin;
			if (len > 0) {
				if (len + vacateEnd > minCapacity) {
					len = minCapacity - vacateEnd;
				}
				System.arraycopy(m_Elements, vacateBegin, m_Elements, vacateEnd, len);
			}
			//清除尾巴的数据
			for (int i = minCapacity; i < m_Size; i++) {
				// After a removal, slots from the new size up to the old m_Size are nulled; for
				// inserts minCapacity exceeds m_Size, so this loop does nothing.
				m_Elements[i] = null;
			}
			return m_Elements;
		}
		return m_Elements;
	}

	/**
	 * 数组扩容
	 *
	 * @param minCapacity
	 */
	public void ensureCapacity(int minCapacity) {
		// Grows only; effect with an unchanged size installs any new array and marks dirty unless
		// the size is 0.
		E[] elems = ensureCapacity(minCapacity, -1, -1);
		effect(elems, m_Size);
	}

	@Override
	public <K> int binarySearch(ComparatorExt<? super E, K> c, K val) {
		// Searches only the used slots; see the static version for the return encoding.
		return binarySearch(m_Elements, c, val, 0, m_Size - 1);
	}

	/**
	 * 寻找o的位置. 寻找最先出现于o的 index, 线性搜索
	 *
	 * @param o
	 * @return 如果没有, 返回 -1
	 */
	@Override
	public int indexOf(Object o) {
		// Each volatile field is read once into a local, so the loop does not re-read them.
		Object[] elems = m_Elements;
		int size = size();

		if (o == null) {
			for (int i = 0; i < size; i++) {
				if (elems[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = 0; i < size; i++) {
				if (o.equals(elems[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * 寻找o的位置. 寻找最晚出现于o的 index, 线性搜索
	 *
	 * @param o
	 * @return 如果没有, 返回 -1
	 */
	@Override
	public int lastIndexOf(Object o) {
		Object[] elems = m_Elements;
		int size = size();

		if (o == null) {
			for (int i = size - 1; i >= 0; i--) {
				if (elems[i] == null) {
					return i;
				}
			}
		} else {
			for (int i = size - 1; i >= 0; i--) {
				if (o.equals(elems[i])) {
					return i;
				}
			}
		}

		return -1;
	}

	/**
	 * 替换元素. 将 index 位置的元素替换为 value1, 并在其后插入 value2. 数组已满时 value2 交由 overfull 处理.
	 */
	public void replace(int index, E value1, E value2) {
		rangeCheck(index);
		// When full, value1 is written in place with no effect or dirty, and value2 goes to
		// overfull as an insert at index+1.
		if (m_Size >= maxSize()) {
			m_Elements[index] = value1;
			overfull(index + 1, value2);
			return;
		}
		// Opens one slot after index: [a,b,c] with replace(1,x,y) becomes [a,x,y,c].
		E[] elems = ensureCapacity(m_Size + 1, index, index + 1);
		elems[index] = value1;
		elems[index + 1] = value2;
		effect(elems, m_Size + 1);
	}

	public void add(int index, E... values) {
		overCheck(index);
		if (values.length == 0) {
			return;
		} else if (1 == values.length) {
			// A single value goes through add(int, E), so any override of it applies.
			add(index, values[0]);
			return;
		}
		if (m_Size >= maxSize()) { //第一个方案是,覆盖最后一个记录,第二个方案是,清除最前一个记录,第三个方案是,无法加入新的记录
			// When full, only values[0] reaches overfull; the other values are not inserted.
			overfull(index, values[0]);
			return;
		}
		// Opens values.length slots at index, e.g. inserting two values at 1 into [a,b,c] moves
		// b,c to slots 3 and 4.
		E[] elems = ensureCapacity(m_Size + values.length, index, index + values.length); // 空出这段空闲给新记录
		for (int i = 0; i < values.length; i++) {
			elems[index + i] = values[i];
		}
		effect(elems, m_Size + values.length);
	}

	/**
	 * 从elements中促建新的.
	 *
	 * @param elements 该数组将被用作内部成员,请不要长生它的引用.比如，改变值.  这是关于效率的一个问题,考虑到如果遇到需要创建1000W个该类核心对象,数组拷贝将是一个极耗资源的动作.
	 */
	public void attach(Object[] elements, int size) {
		// Takes the given array as storage by reference; status, the dirty flag and resized are
		// not touched.
		m_Elements = (E[]) elements;
		m_Size = size;
	}

	/**
	 * 从origin中促建新的.
	 *
	 * @param origin 其数组将被用作内部成员,并且源 origin 将被清空
	 */
	public void attach(SimpleArray<E> origin) {
		m_Size = origin.size();
		m_Elements = origin.m_Elements;
		// Afterwards origin refers to _nil, so only this instance holds the array.
		origin.removeAll();
	}

	public Object[] detach() {
		// An empty instance returns _nil and keeps its current, possibly preallocated, array.
		if (m_Size == 0) {
			return _nil;
		}
		// The returned array may be longer than the old size; dirty and resized are not triggered.
		Object[] elems = m_Elements;
		m_Elements = (E[]) _nil;
		m_Size = 0;
		return elems;
	}

	@Override
	public void trimToSize() {
		int oldCapacity = m_Elements.length;
		// Only shrinks; the exact-size copy goes through effect, which sets SAFED and marks dirty
		// when not empty.
		if (m_Size < oldCapacity) { // 需要调整大小
			Object[] elems = allocate(m_Size);
			System.arraycopy(m_Elements, 0, elems, 0, m_Size);
			effect((E[]) elems, m_Size);
		}
	}

	/**
	 * 当拷贝动作(快速拷贝)发生之前,该方法会被调用.他通知本类准备被人拷贝呢.
	 */
	public void safeOnCopy() {
		// If the current array was changed in place since it was installed, it is replaced by an
		// exact-size copy so later in-place writes go to the copy; this marks dirty when not
		// empty.
		if (!isReferenceSafed()) {
			Object[] elems = allocate(m_Size);
			System.arraycopy(m_Elements, 0, elems, 0, m_Size);
			effect((E[]) elems, m_Size);
		}
	}

	@Override
	public SimpleArray<E> subArray(int fromIndex, int toIndex) {
		// Both fromIndex and toIndex-1 must be valid indexes.
		rangeCheck(fromIndex);
		rangeCheck(toIndex - 1);

		SimpleArray<E> sub = new SimpleArray<E>();
		sub.m_Size = (toIndex - fromIndex);
		// Capacity is this array's whole m_Size, not the range length; only toIndex-fromIndex
		// elements are copied, and the status stays 0.
		sub.m_Elements = (E[]) allocate(m_Size);
		System.arraycopy(m_Elements, fromIndex, sub.m_Elements, 0, sub.m_Size);
		return sub;
	}

	@Override
	public void removeAll() {
		// Swaps in the shared _nil instead of nulling slots; resized receives minus the old size.
		effect((E[]) _nil, 0);
	}

	/**
	 * 排序数组,调用java自带的排序动作
	 */
	@Override
	public void sort(Comparator<? super E> c) {
		// When the size fits the capacity, sorting is in place over the used range only.
		E[] elems = ensureCapacity(m_Size, -1, -1);
		Arrays.sort(elems, 0, m_Size, c);
		effect(elems, m_Size);
	}

	/**
	 * 冒泡排序
	 *
	 * @param c
	 */
	public void bubbleSort(Comparator<? super E> c) {
		E[] elems = ensureCapacity(m_Size, -1, -1);
		ArrayUtils.bubbleSort(elems, 0, m_Size, c);
		effect(elems, m_Size);
	}

	/**
	 * 定制分配数组函数
	 */
	public static <E> E[] allocate(int size) {
		// The runtime type is Object[] whatever E is.
		return (E[]) new Object[size];
	}

	public static <E, K> int binarySearch(E[] array, ComparatorExt<? super E, K> c, K val, int low, int high) {
		while (low <= high) {
			// Example: searching 4 in [1,3,5]. mid 1 (3<4) sets low to 2, mid 2 (5>4) sets high to
			// 1, and the method returns -(1+2) = -3, meaning insertion point 2. high < 0 means
			// every element was greater; starting from low 0 this gives -1 = -(1+0).
			int mid = (low + high) >> 1;
			int cmp = c.compareTo(array[mid], val);
			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		if (high < 0)
			return -1;
		return -(1 + low); // key not found.
	}

	/**
	 * Same algorithm over a List through get(mid).
	 */
	public static <E, K> int binarySearch(List<E> list, ComparatorExt<? super E, K> c, K val, int low, int high) {
		while (low <= high) {
			int mid = (low + high) >> 1;
			int cmp = c.compareTo(list.get(mid), val);
			if (cmp < 0)
				low = mid + 1;
			else if (cmp > 0)
				high = mid - 1;
			else
				return mid; // key found
		}
		if (high < 0)
			return -1;
		return -(1 + low); // key not found.
	}

	/**
	 * 快速搜索 比val小的值
	 */
	@Override
	public <K> int lessOf(ComparatorExt<? super E, K> c, K val) {
		if (size() == 0) {
			return -1;
		}
		// Returns the index of the last element less than val, or -1 if there is none. In ordered
		// data, if the first element is not less, none are.
		if (c.compareTo(get(0), val) >= 0) { //有序,那么0都是不小于val的
			return -1;
		}
		//只要满足有序性，最大的都<val, 那么就是最大的
		int low = 0, high;
		// If even the last element is less, it is the answer.
		if (c.compareTo(get(high = (size() - 1)), val) < 0) {
			return high;
		}
		// Finds the first index whose element is >= val; the one before it is the answer. For
		// [1,3,5,7] and val 5, low ends at 2 and index 1 (value 3) is returned.
		while (low < high) {
			int mid = (low + high) >> 1;
			int ret = c.compareTo(get(mid), val);
			if (ret >= 0) { // >=val
				high = mid;
			} else { // <val
				low = mid + 1;
			}
			//逼近找 结构
		}
		if (low > 0) {
			if (c.compareTo(get(--low), val) < 0) { //二分法的左边一个
				return low; //找到了....别的情况都不好使
			}
		}
		return -1; //可能没找到...啥的吧
	}

	@Override
	public <K> int greaterOf(ComparatorExt<? super E, K> c, K val) {
		// Returns the index of the first element greater than val, or size() if none; an empty
		// array gives 0.
		if (size() == 0) {
			return 0;
		}
		int low = 0;
		if (c.compareTo(get(low), val) > 0) { //有序
			return low;
		}
		int high = size() - 1;
		// For [1,3,5,7] and val 5, low moves to 2 and then 3, and index 3 (value 7) is returned.
		// For val 9 the search ends on 7, which is not greater, so 4 is returned.
		while (low < high) {
			int mid = (low + high) >> 1;
			int ret = c.compareTo(get(mid), val);
			if (ret > 0) { // >val
				high = mid;
			} else { // <=val
				low = mid + 1;
			}
		}
		if (low >= 0 && c.compareTo(get(low), val) > 0) {
			return low;
		}

		return size();
	}

	/**
	 * 添加到已经存在的数组元素后面,存在则必须替换...按照一般顺序（默认是升序）插入
	 */
	@Override
	public <K> E put(ComparatorExt<? super E, K> c, K key, E value) {
		// Expects the elements sorted by c on key. A hit replaces the element through set and
		// returns the old one. A miss decodes -(1+idx) into the insertion point and returns null,
		// e.g. idx -3 inserts at 2.
		int idx = binarySearch(m_Elements, c, key, 0, m_Size - 1);
		if (idx >= 0) {
			return set(idx, value);
		}
		add(-(1 + idx), value);
		return null;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public SimpleArray<E> clone() {
		int size = size();
		// Capacity is exactly size, so a zero-size clone uses _nil. The dirty flag is not copied,
		// and SAFED is set because the clone has its own new array.
		SimpleArray<E> n = new SimpleArray<>(size);
		System.arraycopy(this.m_Elements, 0, n.m_Elements, 0, size);
		n.m_Size = size;
		n.m_Status |= STATUS_SAFED;
		return n;
	}

	/** 
	 * {@inheritDoc}
	 */
	@Override
	public Iterator<E> iterator() {
		return ArrayUtils.toIterator(this);
	}

	/**
	 * 将第一个与o相等的元素替换为n
	 */
	public boolean replace(E o, E n) {
		// Matches with equals and replaces only the first hit; the same reference leaves dirty
		// unchanged, as in unsafeSet.
		int idx = indexOf(o);
		if (idx >= 0) {
			unsafeSet(idx, n);
			return true;
		}
		return false;
	}

	@Override
	public Array<E> snapshot() {
		return clone(); //要求快速克隆
	}

	@Override
	public String toString() {
		return "{size:" + size() + ",len:" + (m_Elements == null ? 0 : m_Elements.length) + ",status:" + m_Status + "}";
	}

	/**
	 * @return the _empty
	 */
	public final static <E> SimpleArray<E> empty() {
		return (SimpleArray<E>) _empty;
	}

	/**
	 * One shared empty instance: the overridden mutators throw UnsupportedException, while methods
	 * not overridden here, such as sort or update, keep the base behavior.
	 */
	final static SimpleArray<?> _empty = new SimpleArray<Object>() {

		@Override
		public void add(int index, Object... values) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void add(int index, Object value) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void add(Object value) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void attach(Object[] elements, int size) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void attach(SimpleArray<Object> origin) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Object[] detach() {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void ensureCapacity(int capacity) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void remove(int index, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Object remove(int index) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void removeAll() {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void replace(int index, Object value1, Object value2) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void safeOnCopy() {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Object set(int index, Object value) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void unsafeAdd(int index, Object value) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public int unsafeRemove(int index, int count) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Object unsafeRemove(int index) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Object unsafeSet(int index, Object value) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public Object withoutDirtySet(int index, Object value) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public String toString() {
			return "<empty>";
		}
	};

	/**
	 * Timing demo: sorts 200 random 10-character strings with sort and with bubbleSort, each
	 * twice, so each second run works on already sorted data. quick keeps the original instance,
	 * and bubble is cloned from a clone.
	 */
	public static void main(String[] args) {
		SimpleArray<String> upa = new SimpleArray<String>();
		for (int i = 0; i < 200; i++) {
			upa.add(Misc.genRandomString(10, null));
		}
		SimpleArray<String> quick = upa;
		upa = upa.clone();
		SimpleArray<String> bubble = upa.clone();

		long t = System.nanoTime();
		quick.sort(PrimitiveTypeMappers._StringComparator);
		System.out.println("quick:" + (System.nanoTime() - t));

		t = System.nanoTime();
		quick.sort(PrimitiveTypeMappers._StringComparator);
		System.out.println("quick:" + (System.nanoTime() - t));

		t = System.nanoTime();
		bubble.bubbleSort(PrimitiveTypeMappers._StringComparator);
		System.out.println("bubble:" + (System.nanoTime() - t));

		t = System.nanoTime();
		bubble.bubbleSort(PrimitiveTypeMappers._StringComparator);
		System.out.println("bubble:" + (System.nanoTime() - t));
	}

}
