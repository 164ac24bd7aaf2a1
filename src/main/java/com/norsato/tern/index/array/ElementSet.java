/*
 * Read view of elements: a count, access by long position, and a copy into a SimpleArray.
 */
package com.norsato.tern.index.array;

public interface ElementSet<E> {

	public long size();
	
	public E get(long position);

	public SimpleArray<E> toArray();
}
