/*
 * Cache loader for BigArrayMapSet that opens a BigArrayMap only for a symbol already in the
 * owner's m_Index, returning null otherwise so unknown names never get a map.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cache;

final class BigArrayMapSetFindLoader<K, V> implements Cache.Loader<String, BigArrayMap<K, V>> {

	private BigArrayMapSet<K, V> owner;
	
	BigArrayMapSetFindLoader(BigArrayMapSet<K, V> owner) {
		this.owner =owner;
	}

	@Override
	public final BigArrayMap<K, V> load(String symbol) {
		if (owner.m_Index.get(symbol) == null) {
			return null;
		}
		return new BigArrayMap<K, V>(owner.m_Persister, owner.m_Flusher,
				owner.getComparator(), symbol);
	}
}
