/*
 * Subclass of SimpleBigArraySort that only forwards its constructors. One takes just the
 * element-to-key comparator; the other also takes a persister, a flusher and a name.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArraySort;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flusher;

/**
 * 大量数据的有序存储
 * 
 * @see SimpleBigArraySort
 * 
 */
public class BigArraySort<E, K> extends SimpleBigArraySort<E, K> {

	public BigArraySort(ComparatorExt<E, K> comparator) {
		super(comparator);
	}

	public BigArraySort(ArrayPersister<E> persist, Flusher flusher,
			ComparatorExt<E, K> comparator, String name) {
		super(persist, flusher, comparator, name);
	}
}
