/*
 * Holds the two pages that Page.split returns; both references are final.
 */
package com.norsato.tern.index.array;

public class SplitPage<E> {

	public final Page<E> page1;

	public final Page<E> page2;

	public SplitPage(Page<E> page1, Page<E> page2) {
		this.page1 = page1;
		this.page2 = page2;
	}

}
