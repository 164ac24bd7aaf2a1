/*
 * Keeps named BigArraySort instances, one per symbol, built with the comparator a subclass
 * supplies over a shared persister and flusher. Registered names live in m_Index and opened arrays
 * in the m_Arrays cache; getArray opens only registered names, while getArrayDoAdd and add
 * register a name on first use. getArrayName maps a symbol to the stored array name, both for the
 * index and for each array, while m_Index and the cache stay keyed by the plain symbol. cleanup
 * and destroy act on both the index and the cache.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flusher;

import java.util.concurrent.locks.Lock;

/**
 * 字符串作为数组集合名。该主要用来存放索引，以方便查询。
 * 
 */
public abstract class BigArraySortSet<E, I> implements Cleanable,
		Destroyable {

	protected final Flusher m_Flusher;
	protected final ArrayPersister<E> m_Persister;

	/** 存放当前定义的所有数组Id */
	protected final BigArrayMap<String, String> m_Index;
	protected final Cache<String, BigArraySort<E, I>> m_Arrays;

	protected BigArraySortSet(ArrayPersister<E> persister,
			ArrayPersister<String> arrayIndexPersister, Flusher flusher) {
		m_Flusher = flusher;
		m_Persister = persister;
		m_Arrays = new Cache<String, BigArraySort<E, I>>(1073758208);
		m_Index = new BigArrayMap<String, String>(arrayIndexPersister,
				m_Flusher, PrimitiveTypeMappers._StringComparator,
				getArrayName("__index"));
	}

	public abstract ComparatorExt<E, I> getComparator();

	/**
	 * Returns the symbol unchanged by default; an override renames the stored index and every
	 * array but not the keys. It runs from the constructor, before subclass fields are set, so an
	 * override must not depend on them.
	 */
	protected String getArrayName(String symbol) {
		return symbol;
	}

	public ArrayPersister<E> getArrayPersister() {
		return m_Persister;
	}

	public BigArraySort<E, I> getArray(String symbol) {
		return m_Arrays.getHintLoad(symbol, findLoader);
	}

	public BigArraySort<E, I> getArrayDoAdd(String symbol) {
		return m_Arrays.getAndLoad(symbol, addLoader);
	}

	public boolean removeArray(String symbol) {
		// The cache lock spans the lookup, clearing the entries, dropping the symbol from m_Index
		// and evicting it from the cache.
		Lock lock = m_Arrays.getLock();
		lock.lock();
		try {
			BigArraySort<E, I> array;
			if ((array = getArray(symbol)) == null) {
				return false;
			}
			array.removeAll();
			m_Index.remove(symbol);
			m_Arrays.remove(symbol);
		} finally {
			lock.unlock();
		}
		return true;
	}

	public ResultPage<String> arrays() {
		return m_Index.toResultPage();
	}

	public ResultPage<String> startsWith(String prefix) {
		// With U+FFFD appended, names that start with prefix sort between the bounds under
		// char-by-char ordering.
		return m_Index.searchRangeOfResultPage(prefix, prefix
				+ '\ufffd');
	}

	public void onGcCleanup(int kb) {
		// Exactly 16 clears the cache; any other kb is passed with bit 0x1000 set, e.g. 2 becomes
		// 0x1002.
		if (16 == kb) {
			m_Arrays.cleanup();
		} else {
			m_Arrays.onGcCleanup(0x1000 | kb);
		}
		m_Index.onGcCleanup(kb);
	}

	/** 当该元素不存在时，则将其记入索引 */
	private Cache.Loader<String, BigArraySort<E, I>> addLoader = new BigArraySortSetAddLoader<E, I>(this);

	private Cache.Loader<String, BigArraySort<E, I>> findLoader = new BigArraySortSetFindLoader<E, I>(this);

	public void add(String symbol, E element) {
		getArrayDoAdd(symbol).add(element);
	}

	@Override
	public void destroy() {
		// Destroying does the same work as cleanup.
		cleanup();
	}

	@Override
	public void cleanup() {
		// The index is cleaned first, then the cache of opened arrays.
		m_Index.cleanup();
		m_Arrays.cleanup();
	}
}
