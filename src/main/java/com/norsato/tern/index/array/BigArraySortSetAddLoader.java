/*
 * Cache loader for BigArraySortSet that, on a miss, records the plain symbol in m_Index when
 * absent, then opens a BigArraySort stored under getArrayName(symbol) with the owner's comparator.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cache;

final class BigArraySortSetAddLoader<E, I> implements Cache.Loader<String, BigArraySort<E, I>> {

	private BigArraySortSet<E, I> owner;
	
	BigArraySortSetAddLoader(BigArraySortSet<E, I> owner) {
		this.owner =owner;
	}

	@Override
	public final BigArraySort<E, I> load(String symbol) {
		if (owner.m_Index.get(symbol) == null) {
			owner.m_Index.put(symbol,symbol);
		}
		return new BigArraySort<E, I>(owner.m_Persister, owner.m_Flusher,
				owner.getComparator(), owner.getArrayName(symbol));
	}
}
