/*
 * Subclass of the framework RotatePage. The two-argument constructor starts the page at position 0
 * with a null array.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.big.simple.PageDi;

/**
 * BigArray的一页
 */
public class RotatePage<E> extends com.norsato.tern.array.big.simple.RotatePage<E> {

	public RotatePage(PageDi<E> di, String id) {
		super(di, id, 0L, null);
	}

	public RotatePage(PageDi<E> di, String id, long position, Array<E> array) {
		super(di, id, position, array);
	}
}
