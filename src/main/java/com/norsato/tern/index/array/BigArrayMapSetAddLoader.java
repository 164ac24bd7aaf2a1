/*
 * Cache loader for BigArrayMapSet that, on a miss, records the symbol in the owner's m_Index when
 * absent and then opens a BigArrayMap under that symbol with the owner's persister, flusher and
 * comparator.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cache;

final class BigArrayMapSetAddLoader<K, V> implements Cache.Loader<String, BigArrayMap<K, V>> {

	private BigArrayMapSet<K, V> owner;
	
	BigArrayMapSetAddLoader(BigArrayMapSet<K, V> owner) {
		this.owner =owner;
	}

	@Override
	public final BigArrayMap<K, V> load(String symbol) {
		if (owner.m_Index.get(symbol) == null) {
			owner.m_Index.put(symbol,symbol);
		}
		return new BigArrayMap<K, V>(owner.m_Persister, owner.m_Flusher,
				owner.getComparator(), symbol);
	}
}
