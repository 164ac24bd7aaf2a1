/*
 * Holds two pages together in final public fields.
 */
package com.norsato.tern.array.big.simple;

public class SplitPage<E> {

	public final Page<E> page1;
	public final Page<E> page2;

	public SplitPage(Page<E> page1, Page<E> page2) {
		this.page1 = page1;
		this.page2 = page2;
	}

}
