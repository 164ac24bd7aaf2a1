/*
 * Adds lookup of an element by key to the positional access of ElementSet.
 */
package com.norsato.tern.index.array;

public interface ElementMap<K, E> extends ElementSet<E> {
	
	public E get(K symbol);
}
