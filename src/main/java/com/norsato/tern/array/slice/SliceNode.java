/*
 * Declares the operations of a tree node over an indexed sequence; each update returns the node to
 * use afterwards, and split returns two halves.
 */
package com.norsato.tern.array.slice;

import com.norsato.tern.array.Listable;

public interface SliceNode<E> extends Listable<E> {

	SliceNode<E> add(int index, E e);

	SliceNode<E> set(int index, E e);

	SliceNode<E> remove(int index, int count);

	boolean isFull();

	SplitNode<E> split(int index);

	int getNodeHeight(int baseHeight);

	SliceNode<E> sub(int fromIndex, int toIndex);
}
