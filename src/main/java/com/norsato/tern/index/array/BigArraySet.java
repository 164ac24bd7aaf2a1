/*
 * Keeps a named collection of plain BigArray instances, one per symbol, sharing one persister and
 * flusher. Registered names live in m_Index, stored as "__index", and opened arrays in the
 * m_Arrays cache. getArray opens only registered names through findLoader, while getArrayDoAdd and
 * add register the name first through addLoader. Listing and prefix queries read m_Index alone.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;

import java.util.concurrent.locks.Lock;

public class BigArraySet<E> implements GcCleanable {

	protected final Flusher m_Flusher;
	protected final ArrayPersister<E> m_Persister;

	/** 存放当前定义的所有数组Id */
	protected final BigArrayMap<String, String> m_Index;
	protected final Cache<String, BigArray<E>> m_Arrays;

	public BigArraySet(ArrayPersister<E> persister,
			ArrayPersister<String> arrayIndexPersister, Flusher flusher) {
		m_Flusher = flusher;
		m_Persister = persister;
		m_Arrays = new Cache<String, BigArray<E>>(1073758208);
		m_Index = new BigArrayMap<String, String>(arrayIndexPersister,
				m_Flusher, PrimitiveTypeMappers._StringComparator, "__index");
	}

	public BigArray<E> getArray(String symbol) {
		return m_Arrays.getHintLoad(symbol, findLoader);
	}

	public BigArray<E> getArrayDoAdd(String symbol) {
		return m_Arrays.getAndLoad(symbol, addLoader);
	}

	public boolean removeArray(String symbol) {
		// The cache lock spans the lookup, clearing the entries, dropping the name from m_Index
		// and evicting the cached array; an unregistered symbol returns false.
		Lock lock = m_Arrays.getLock();
		lock.lock();
		try {
			BigArray<E> array;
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
		// Under char-by-char ordering, appending U+FFFD makes the range cover names that start
		// with prefix, e.g. "ab" matches "abc" but not "ac".
		return m_Index.searchRangeOfResultPage(prefix, prefix + '\ufffd');
	}

	public void onGcCleanup(int kb) {
		// Exactly 16 clears the cache; any other kb reaches it with bit 0x1000 set, e.g. 4 becomes
		// 0x1004, while m_Index gets kb as is.
		if (16 == kb) {
			m_Arrays.cleanup();
		} else {
			m_Arrays.onGcCleanup(0x1000 | kb);
		}
		m_Index.onGcCleanup(kb);
	}

	/** 当该元素不存在时，则将其记入索引 */
	private Cache.Loader<String, BigArray<E>> addLoader = new BigArraySetAddLoader<E>(this);

	private Cache.Loader<String, BigArray<E>> findLoader = new BigArraySetFindLoader<E>(this);

	/**
	 * Adding to a new symbol creates and registers its array first, so the name then appears in
	 * arrays() and startsWith().
	 */
	public void add(String symbol, E element) {
		getArrayDoAdd(symbol).add(element);
	}
}
