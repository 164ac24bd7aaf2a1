/*
 * Uses a big sorted array as a map: the ComparatorExt compares a stored value with a key. Each
 * keyed operation takes m_Lock, binary-searches for the key, and either works on the found index
 * or inserts at the position the search encodes. Index-based add and set, and plain add, throw
 * UnsupportedOperationException, so values enter only through the keyed methods and putAll, which
 * keeps the sort order the searches need.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;

public class SimpleBigArrayMap<K, V> extends SimpleBigArraySort<V, K> implements BigArrayMap<K, V> {

	public SimpleBigArrayMap(ComparatorExt<V, K> comparator) {
		super(comparator);
	}

	public SimpleBigArrayMap(ArrayPersister<V> di, Flusher flusher, ComparatorExt<V, K> comparator, String name) {
		super(di, flusher, comparator, name);
	}

	@Override
	public void add(long index, V value) {
		throw new UnsupportedOperationException("请使用put(K key,V value)方法");
	}

	@Override
	public void add(V value) {
		throw new UnsupportedOperationException("请使用put(K key,V value)方法");
	}

	@Override
	public V put(K key, V value) {
		V old = null;
		m_Lock.lock();
		try {
			final long idx = binarySearch(m_Comparator, key);
			if (idx >= 0) {
				old = unsafeSet(idx, value);
			} else {
				// A negative result encodes the insertion point as -(point + 1); for example -4
				// inserts at index 3, so the keys stay sorted.
				unsafeAdd(-(1 + idx), value);
			}
		} finally {
			m_Lock.unlock();
		}
		return old;
	}

	@Override
	public void update(K key, V value) {
		m_Lock.lock();
		try {
			final long idx = binarySearch(m_Comparator, key);
			if (idx >= 0) {
				unsafeUpdate(idx, value);
			} else {
				unsafeAdd(-(1 + idx), value);
			}
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public void update(long guess, K key, V value) {
		// The guessed index is ignored, and the position comes from a fresh search.
		update(key, value);
	}

	@Override
	public V replace(K oldKey, K newKey, V newValue) {
		V old = null;
		m_Lock.lock();
		try {
			// The entry under the old key is removed first and its value returned. The new value
			// is then stored under newKey, replacing any entry already there, so the call still
			// stores it when oldKey is absent.
			long idx = binarySearch(m_Comparator, oldKey);
			if (idx >= 0) {
				old = get(idx);
				remove(idx);
				idx = 0;
			}

			idx = binarySearch(m_Comparator, newKey);
			if (idx >= 0) {
				unsafeSet(idx, newValue);
			} else {
				unsafeAdd(-(1 + idx), newValue);
			}
		} finally {
			m_Lock.unlock();
		}
		return old;
	}

	@Override
	public V putIfAbsent(K key, V value) {
		V old = null;
		m_Lock.lock();
		try {
			final long idx = binarySearch(m_Comparator, key);
			if (idx < 0) {
				unsafeAdd(-(1 + idx), value);
			} else {
				old = get(idx);
			}
		} finally {
			m_Lock.unlock();
		}
		return old;
	}

	/**
	 * 添加所有集合并排序<br>
	 * 
	 * @param arrayMap
	 */
	public void putAll(SimpleBigArrayMap<K, V> arrayMap) {
		// Merging a map into itself returns at once. Otherwise each value is placed by comparing
		// whole values with m_ElementComparator, so values that compare equal overwrite.
		if (this.equals(arrayMap)) {
			return;
		}
		m_Lock.lock();
		try {
			V element;
			long idx;
			for (int i = 0; i < arrayMap.bigSize(); i++) {
				element = arrayMap.get(i);
				idx = binarySearch(m_ElementComparator, element);
				if (idx >= 0) {
					unsafeSet(idx, element);
				} else {
					unsafeAdd(-(1 + idx), element);
				}
			}
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public V get(K key) {
		m_Lock.lock();
		try {
			long idx = binarySearch(m_Comparator, key);
			if (idx < 0)
				return null;
			return get(idx);
		} finally {
			m_Lock.unlock();
		}
	}

	@Override
	public V set(long index, V value) {
		throw new UnsupportedOperationException("请使用put(K key,V value)方法");
	}

	@Override
	public BigListable<V> getListIsolated() {
		m_Lock.lock();
		try {
			return subArray(0, bigSize());
		} finally {
			m_Lock.unlock();
		}
	}
}
