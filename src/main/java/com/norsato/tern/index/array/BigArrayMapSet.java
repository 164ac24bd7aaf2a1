/*
 * Keeps a named collection of BigArrayMap instances, one per symbol, sharing one persister and
 * flusher plus the comparator a subclass supplies. Registered names live in m_Index, a
 * string-to-string BigArrayMap stored as "__index", while opened maps are held in the m_Arrays
 * cache. Lookups go through the cache with one of two loaders: findLoader opens only names already
 * in m_Index, addLoader writes the name in first. Listing and prefix or range queries read m_Index
 * alone, so they report registered names whether or not their map is currently cached.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.util.Cache;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.GcCleanable;

import java.util.concurrent.locks.Lock;

/**
 * 字符串作为数组集合名。该主要用来存放索引，以方便查询。
 * 
 */
public abstract class BigArrayMapSet<K, V> implements GcCleanable {

	protected final Flusher m_Flusher;
	protected final ArrayPersister<V> m_Persister;

	/** 存放当前定义的所有数组Id */
	protected final BigArrayMap<String, String> m_Index;
	protected final Cache<String, BigArrayMap<K, V>> m_Arrays;

	protected BigArrayMapSet(ArrayPersister<V> persister,
			ArrayPersister<String> arrayIndexPersister, Flusher flusher) {
		m_Flusher = flusher;
		m_Persister = persister;
		m_Arrays = new Cache<String, BigArrayMap<K, V>>(1073758208);
		m_Index = new BigArrayMap<String, String>(arrayIndexPersister,
				m_Flusher, PrimitiveTypeMappers._StringComparator, "__index");
	}

	public abstract ComparatorExt<V, K> getComparator();

	public BigArrayMap<K, V> getMap(String symbol) {
		// Returns what the cache yields with findLoader, which declines names absent from m_Index;
		// removeArray treats a null result as no such array.
		return m_Arrays.getHintLoad(symbol, findLoader);
	}

	public BigArrayMap<K, V> getMapyDoAdd(String symbol) {
		// On a cache miss addLoader writes the symbol into m_Index when it is missing, so the name
		// shows up in arrays() once this returns.
		return m_Arrays.getAndLoad(symbol, addLoader);
	}

	public BigArrayMap<String, String> getIndex() {
		return m_Index;
	}

	public boolean removeArray(String symbol) {
		// The cache lock is held across the lookup and all three removals; the entries are cleared
		// before the name leaves m_Index and the map leaves the cache.
		Lock lock = m_Arrays.getLock();
		lock.lock();
		try {
			BigArrayMap<K, V> array;
			if ((array = getMap(symbol)) == null) {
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
		return m_Index.searchRangeOfResultPage(prefix, prefix + '\ufffd');
	}

	public ResultPage<String> searchRange(String from, String to) {
		return m_Index.searchRangeOfResultPage(from, to);
	}

	public void onGcCleanup(int kb) {
		// Exactly 16 clears the whole cache; any other kb is passed on with bit 0x1000 set, so 8
		// becomes 0x1008. m_Index always receives kb unchanged.
		if (16 == kb) {
			m_Arrays.cleanup();
		} else {
			m_Arrays.onGcCleanup(0x1000 | kb);
		}
		m_Index.onGcCleanup(kb);
	}

	/** 当该元素不存在时，则将其记入索引 */
	private Cache.Loader<String, BigArrayMap<K, V>> addLoader = new BigArrayMapSetAddLoader<K, V>(this);

	private Cache.Loader<String, BigArrayMap<K, V>> findLoader = new BigArrayMapSetFindLoader<K, V>(this);
}
