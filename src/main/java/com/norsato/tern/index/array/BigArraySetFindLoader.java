/*
 * Cache loader for BigArraySet that opens a BigArray only when the owner's m_Index already holds
 * the symbol, and returns null otherwise.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cache;

final class BigArraySetFindLoader<E> implements Cache.Loader<String, BigArray<E>> {

	private BigArraySet<E> owner;
	
	BigArraySetFindLoader(BigArraySet<E> owner) {
		this.owner =owner;
	}

	@Override
	public final BigArray<E> load(String symbol) {
		if (owner.m_Index.get(symbol) == null) {
			return null;
		}
		return new BigArray<E>(owner.m_Persister, owner.m_Flusher, symbol);
	}
}
