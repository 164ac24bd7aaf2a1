/*
 * List-style array that forwards the parent's constructors. Its clone copies the first size()
 * element references into a new instance, sets its size and ORs 1 into m_Status.
 */
package com.norsato.tern.index.array;

import java.util.Collection;

/**
 * 简单ArrayList
 */
public class SimpleArray<E> extends com.norsato.tern.array.ext.SimpleArray<E> {

	public SimpleArray() {
		super();
	}

	public SimpleArray(int capacity) {
		super(capacity);
	}

	public SimpleArray(Collection<E> colls) {
		super(colls);
	}

	public SimpleArray<E> clone() {
		int size = this.size();
		SimpleArray<E> n = new SimpleArray<E>(size);
		System.arraycopy(this.m_Elements, 0, n.m_Elements, 0, size);
		n.m_Size = size;
		n.m_Status |= 1;
		return n;
	}

}
