/*
 * Public subclass of the framework's sorted array. clone builds a new instance through the private
 * array constructor, sharing the comparator and holding a clone of the array.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.array.Array;
import com.norsato.tern.util.ComparatorExt;

/**
 * 框架提供的可以使用的ArraySort
 * 
 */
public class ArraySort<E, K> extends com.norsato.tern.array.ArraySort<E, K> {

	public ArraySort(ComparatorExt<? super E, K> comparator, int capacity) {
		super(comparator, capacity);
	}

	/**
	 * Private, so within this class only clone wraps an existing array.
	 */
	private ArraySort(ComparatorExt<? super E, K> comparator, Array<E> array) {
		super(comparator, array);
	}

	public ArraySort<E, K> clone() {
		ArraySort<E, K> n = new ArraySort<E, K>(this.m_Comparator,
				this.m_Array.clone());
		return n;
	}

}
