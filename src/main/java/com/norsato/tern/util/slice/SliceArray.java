/*
 * Gives a list-style indexed API by forwarding every call to a single root node, which starts as
 * an empty data node.
 */
package com.norsato.tern.util.slice;

/**
 * 分组数组。
 */
public class SliceArray<E> {
	/** 根节点，所有下层SliceNode所属的 */
	private SliceNode<E> root = new SliceDataNode<E>();

	public int size() {
		return root.size();
	}

	public void add(int index, E e) throws IndexOutOfBoundsException {
		root.add(index, e);
	}

	public void add(E e) {
		// Appending uses size() as the index, which add accepts as one past the last element.
		add(size(), e);
	}

	public E set(int index, E element) throws IndexOutOfBoundsException {
		return root.set(index, element);
	}

	public E get(int index) throws IndexOutOfBoundsException {
		return root.get(index);
	}

	public E remove(int index) throws IndexOutOfBoundsException {
		E r = root.remove(index);
		return r;
	}
}
