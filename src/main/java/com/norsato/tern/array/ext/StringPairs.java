/*
 * A read-only dictionary keyed by string. The constructor hands the pairs and the KvPair._ByString
 * comparator to FreezedList.freezed, and get(key) binary-searches the result with that same
 * comparator.
 */
package com.norsato.tern.array.ext;

import com.norsato.tern.array.Dictionary;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.FreezedList;

import java.util.List;

public class StringPairs<V> implements Dictionary<String, V> {

	List<com.norsato.tern.KvPair<String, V>> m_Pairs;

	public StringPairs(com.norsato.tern.KvPair<String, V>... pairs) {
		m_Pairs = FreezedList.freezed(pairs, getComparator());
	}

	@Override
	public int size() {
		return m_Pairs.size();
	}

	@Override
	public V get(int index) {
		com.norsato.tern.KvPair<String, V> p = m_Pairs.get(index);
		return p == null ? null : p.getValue();
	}

	@Override
	public V get(String key) {
		// A negative search result means the key was not found and yields null; a null pair at the
		// found index also yields null.
		int idx = ArrayUtils.binarySearch(m_Pairs, getComparator(), key, 0, m_Pairs.size());
		if (idx < 0) {
			return null;
		}
		com.norsato.tern.KvPair<String, V> p = m_Pairs.get(idx);
		return p == null ? null : p.getValue();
	}

	private ComparatorExt<com.norsato.tern.KvPair<String, V>, String> getComparator() {
		return (ComparatorExt<com.norsato.tern.KvPair<String, V>, String>) KvPair._ByString;
	}
}
