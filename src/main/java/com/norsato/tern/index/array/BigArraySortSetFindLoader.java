/*
 * Cache loader for BigArraySortSet that returns null for a symbol missing from m_Index, otherwise
 * opens a BigArraySort stored under getArrayName(symbol).
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cache;

final class BigArraySortSetFindLoader<E, I> implements Cache.Loader<String, BigArraySort<E, I>> {

	private BigArraySortSet<E, I> owner;
	
	BigArraySortSetFindLoader(BigArraySortSet<E, I> owner) {
		this.owner =owner;
	}

	@Override
	public final BigArraySort<E, I> load(String symbol) {
		if (owner.m_Index.get(symbol) == null) {
			return null;
		}
		return new BigArraySort<E, I>(owner.m_Persister, owner.m_Flusher,
				owner.getComparator(), owner.getArrayName(symbol));
	}
}
