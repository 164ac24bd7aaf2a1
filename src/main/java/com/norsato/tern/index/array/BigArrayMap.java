/*
 * Subclass of SimpleBigArrayMap that only forwards its constructors. One takes just the
 * element-to-key comparator; the other also takes a persister, a flusher and a name.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;

/**
 * 大存储量适用的Map
 * 
 * @see SimpleBigArrayMap
 * 
 */
public class BigArrayMap<K, V> extends SimpleBigArrayMap<K, V> {

	public BigArrayMap(ComparatorExt<V, K> comparator) {
		super(comparator);
	}

	public BigArrayMap(ArrayPersister<V> di, Flusher flusher,
			ComparatorExt<V, K> comparator, String name) {
		super(di, flusher, comparator, name);
	}

}
