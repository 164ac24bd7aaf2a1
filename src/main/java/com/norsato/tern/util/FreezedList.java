/*
 * A read-only List over an Object array; AbstractList makes set, add and remove throw. The
 * constructors either share the given array or copy it. The static factories build a new array (a
 * copy, a sorted copy, or one with an item inserted or removed) and wrap it shared, since no one
 * else holds that array.
 */
package com.norsato.tern.util;

import java.util.AbstractList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.RandomAccess;

/**
 * 冻结（只读）列表，set、add、remove都抛出UnsupportedOperationException。
 * <p>
 * A list built with shared=true reads the given array directly, so it shows later writes made to
 * that array within the first size elements. The static factories always copy.
 */
public class FreezedList<E> extends AbstractList<E> implements RandomAccess {

	/**
	 * Every empty list shares this array.
	 */
	private static final Object[] _nilElements = new Object[0];

	protected final Object[] m_Elements;
	protected final int m_Size;

	/**
	 * @param elements 元素数组，size为0时可以为null
	 * @param size     有效元素个数，取数组的前size个
	 * @param shared   true直接使用该数组（不复制），false复制
	 */
	public FreezedList(Object[] elements, int size, boolean shared) {
		// null elements are allowed only with size 0. The array may be longer than size.
		if (size < 0 || size > (elements == null ? 0 : elements.length)) {
			throw new IllegalArgumentException("size越界：" + size);
		}
		if (size == 0) {
			m_Elements = _nilElements;
		} else if (shared) {
			m_Elements = elements;
		} else {
			// Only the first size elements are copied, into a plain Object[].
			m_Elements = Arrays.copyOf(elements, size, Object[].class);
		}
		m_Size = size;
	}

	/**
	 * 复制集合的元素。
	 */
	public FreezedList(Collection<? extends E> c) {
		Object[] a = c == null ? _nilElements : c.toArray();
		// toArray is copied again because a collection may hand out its own array.
		m_Elements = a.length == 0 ? _nilElements : Arrays.copyOf(a, a.length, Object[].class);
		// Size equals the copied length, because the whole collection is taken.
		m_Size = m_Elements.length;
	}

	@SuppressWarnings("unchecked")
	@Override
	public E get(int index) {
		// Bounds are checked against m_Size, not the array length, because a shared array can be
		// longer.
		if (index < 0 || index >= m_Size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + m_Size);
		}
		return (E) m_Elements[index];
	}

	@Override
	public int size() {
		return m_Size;
	}

	@Override
	public Object[] toArray() {
		// Returns a copy, so callers cannot change the list through the result.
		return Arrays.copyOf(m_Elements, m_Size, Object[].class);
	}

	// ============================================================ 工厂方法

	/**
	 * @return 列表的冻结副本，null返回空列表
	 */
	public static <E> List<E> freezed(List<? extends E> list) {
		// The constructor turns null into an empty list.
		return new FreezedList<E>(list);
	}

	/**
	 * @param copy true复制；false时已是FreezedList的直接返回，否则仍复制
	 * @return 列表的冻结副本，null返回空列表
	 */
	@SuppressWarnings("unchecked")
	public static <E> List<E> freezed(List<? extends E> list, boolean copy) {
		// Already frozen and copy not requested, so the same instance is returned unchanged.
		if (!copy && list instanceof FreezedList) {
			return (List<E>) list;
		}
		return new FreezedList<E>(list);
	}

	/**
	 * @return 按comparator排序的冻结副本
	 */
	@SuppressWarnings("unchecked")
	public static <E> List<E> freezed(List<? extends E> list, Comparator<? super E> comparator) {
		Object[] a = list == null ? _nilElements : list.toArray();
		// The array is copied before sorting in place, so an array the source list may still use
		// is left untouched.
		a = Arrays.copyOf(a, a.length, Object[].class);
		// A null comparator sorts by natural order, which needs Comparable elements.
		Arrays.sort(a, (Comparator<Object>) comparator);
		return new FreezedList<E>(a, a.length, true);
	}

	/**
	 * @return 按comparator排序的冻结副本，原数组不变
	 */
	@SuppressWarnings("unchecked")
	public static <E> List<E> freezed(E[] elements, Comparator<? super E> comparator) {
		Object[] a = elements == null ? _nilElements : Arrays.copyOf(elements, elements.length, Object[].class);
		Arrays.sort(a, (Comparator<Object>) comparator);
		return new FreezedList<E>(a, a.length, true);
	}

	/**
	 * @return 在index处插入e后的冻结副本
	 */
	public static <E> List<E> addToFreezed(List<? extends E> list, int index, E e) {
		Object[] src = list == null ? _nilElements : list.toArray();
		int size = src.length;
		// An index equal to size appends. Example: [a, b] with index 1 and x gives [a, x, b].
		if (index < 0 || index > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);
		}
		Object[] a = new Object[size + 1];
		System.arraycopy(src, 0, a, 0, index);
		a[index] = e;
		System.arraycopy(src, index, a, index + 1, size - index);
		return new FreezedList<E>(a, a.length, true);
	}

	/**
	 * @return 删除从index开始的count个元素后的冻结副本
	 */
	public static <E> List<E> removeToFreezed(List<? extends E> list, int index, int count) {
		Object[] src = list == null ? _nilElements : list.toArray();
		int size = src.length;
		// Example: size 5, index 3 and count 2 leave the first three elements. A count of 0 gives
		// an unchanged copy.
		if (index < 0 || count < 0 || index + count > size) {
			throw new IndexOutOfBoundsException("Index: " + index + ", Count: " + count + ", Size: " + size);
		}
		Object[] a = new Object[size - count];
		System.arraycopy(src, 0, a, 0, index);
		System.arraycopy(src, index + count, a, index, size - index - count);
		return new FreezedList<E>(a, a.length, true);
	}

}
