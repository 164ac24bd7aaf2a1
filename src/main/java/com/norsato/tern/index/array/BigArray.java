/*
 * Subclass of SimpleBigArray that only forwards constructors. The two-argument form passes a null
 * name, and the no-argument form relies on the parent's default constructor.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.SimpleBigArray;
import com.norsato.tern.util.Flusher;

/**
 * 框架提供的可以使用的大数组
 */
public class BigArray<E> extends SimpleBigArray<E> {

	public BigArray() {
	}

	public BigArray(ArrayPersister<E> persister, Flusher flusher) {
		super(persister, flusher, null);
	}

	public BigArray(ArrayPersister<E> persister, Flusher flusher,
			String name) {
		super(persister, flusher, name);
	}

}
