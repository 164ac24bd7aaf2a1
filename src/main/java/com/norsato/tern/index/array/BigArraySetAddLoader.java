/*
 * Cache loader for BigArraySet that, on a miss, records the symbol in the owner's m_Index when
 * absent and opens a BigArray named by that symbol.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cache;

final class BigArraySetAddLoader<E> implements Cache.Loader<String, BigArray<E>> {

	private BigArraySet<E> owner;
	
	BigArraySetAddLoader(BigArraySet<E> owner) {
		this.owner =owner;
	}

	@Override
	public final BigArray<E> load(String symbol) {
		if (owner.m_Index.get(symbol) == null) {
			owner.m_Index.put(symbol,symbol);
		}
		return new BigArray<E>(owner.m_Persister, owner.m_Flusher, symbol);
	}
}
