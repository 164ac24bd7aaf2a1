/*
 * Holds the two halves from split(); best(index) returns page1 for positions before page1's end,
 * otherwise page2.
 */
package com.norsato.tern.array.slice;

public class SplitNode<E> {

	public final SliceNode<E> page1;
	public final SliceNode<E> page2;

	public SplitNode(SliceNode<E> page1, SliceNode<E> page2) {
		this.page1 = page1;
		this.page2 = page2;
	}

	public SliceNode<E> best(int index) {
		return index >= page1.size() ? page2 : page1;
	}
}
