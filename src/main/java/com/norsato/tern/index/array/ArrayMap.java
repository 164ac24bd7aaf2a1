/*
 * Keeps elements in a sorted array and looks them up by key. The comparator compares an element
 * with a key, so put, get and remove each find their slot by binary search on m_Array. The
 * factories order maps either by the key field of KeyAndValue or by getName of Nameable elements.
 * add is blocked, so every insert goes through put, which keeps the order and one element per key.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.Nameable;
import com.norsato.tern.array.Array;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

/**
 * 数组类：有序，唯一，添加时判定，比较器只关心主类的部份字段。
 */
public class ArrayMap<K, V> extends com.norsato.tern.array.ArraySort<V, K> {
	/**
	 * Immutable pair; under _COMP_STRING only its key string decides its position.
	 */
	public static class KeyAndValue<E> {
		public final String key;
		public final E value;

		public KeyAndValue(String k, E v) {
			key = k;
			value = v;
		}
	}

	/**
	 * Orders pairs by String.compareTo on their keys, so a null key on either side throws
	 * NullPointerException.
	 */
	static final ComparatorExt<KeyAndValue<?>, String> _COMP_STRING = new ComparatorExt<KeyAndValue<?>, String>() {
		public int compareTo(KeyAndValue<?> element, String key) {
			return element.key.compareTo(key);
		}

		public int compare(KeyAndValue<?> o1, KeyAndValue<?> o2) {
			return o1.key.compareTo(o2.key);
		}
	};

	static final ComparatorExt<Nameable, String> _COMP_NAME = new ComparatorExt<Nameable, String>() {
		public int compareTo(Nameable element, String key) {
			return Misc.compareTo(element.getName(), key);
		}

		public int compare(Nameable o1, Nameable o2) {
			return Misc.compareTo(o1.getName(), o2.getName());
		}
	};

	public static <V> ArrayMap<String, KeyAndValue<V>> stringMap(Class<V> clazz,
			int capacity) {
		return new ArrayMap<String, KeyAndValue<V>>(_COMP_STRING, capacity);
	}

	public static <V extends Nameable> ArrayMap<String, V> nameMap(Class<V> clazz,
			int capacity) {
		return new ArrayMap<String, V>(_COMP_NAME, capacity);
	}

	public ArrayMap(ComparatorExt<? super V, K> comparator, int capacity) {
		super(comparator, capacity);
	}

	public ArrayMap(ComparatorExt<? super V, K> comparator, Array<V> array) {
		super(comparator, array);
	}

	/**
	 * 生成的Map对象不允许直接使用add方法，会抛出UnsupportedOperationException异常
	 */
	public void add(V element) {
		throw new UnsupportedOperationException("请使用put(K key,V value)方法");
	}

	/**
	 * 按key放入元素，已存在时替换并返回旧元素
	 */
	@SuppressWarnings("unchecked")
	public V put(K key, V value) {
		V old = null;
		// On a hit the element is replaced in place and the old one is returned. On a miss it is
		// inserted at -(1+idx), so a result of -3 inserts at index 2 and returns null.
		int idx = m_Array.binarySearch(m_Comparator, key);
		if (idx >= 0) {
			old = m_Array.set(idx, value);
		} else {
			m_Array.add(-(1 + idx), value);
		}
		return old;
	}

	@SuppressWarnings("unchecked")
	public V get(K key) {
		int idx = m_Array.binarySearch(m_Comparator, key);
		return idx >= 0 ? m_Array.get(idx) : null;
	}

	@SuppressWarnings("unchecked")
	public V remove(K key) {
		int idx = m_Array.binarySearch(m_Comparator, key);
		return idx >= 0 ? m_Array.remove(idx) : null;
	}

	public void copy(ArrayMap<K, V> src) {
		// Only the array is swapped for a clone of the source's, while this map keeps its own
		// comparator.
		m_Array = src.m_Array.clone();
	}

	public ArrayMap<K, V> clone() {
		ArrayMap<K, V> n = new ArrayMap<K, V>(this.m_Comparator,
				this.m_Array.clone());
		return n;
	}

	public void safeOnCopy() {
	}

}
