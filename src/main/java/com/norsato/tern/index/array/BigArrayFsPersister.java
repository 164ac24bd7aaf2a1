/*
 * Subclass of SimpleFsPersister taking a path and a mapper. The two-argument constructor passes
 * false for the subdirectory flag.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.Mapper;
import com.norsato.tern.array.big.simple.SimpleFsPersister;

public class BigArrayFsPersister<E> extends SimpleFsPersister<E> {

	public BigArrayFsPersister(String path, Mapper<E> mapper) {
		super(path, mapper, false);
	}

	public BigArrayFsPersister(String path, Mapper<E> mapper, boolean subdirectory) {
		super(path, mapper, subdirectory);
	}
	  
}
