/*
 * Declares a named collection of elements kept in id order. It covers lookup, insertion, removal
 * by id, by range or of all elements, and range, prefix and snapshot views returned as result
 * pages or big lists.
 */
package com.norsato.tern.array;

import com.norsato.tern.Nameable;
import com.norsato.tern.ResultPage;

/**
 * 标签：按元素标识排序的元素集合
 */
public interface Label<E extends LabelElement> extends BigListable<E>, Nameable {

	E get(String id);

	void add(E element);

	/**
	 * @param options 位2：仅当不存在时；0x10：覆盖
	 */
	E put(E element, int options);

	E remove(String id);

	void removeAll();

	/** 删除[first,last)范围内的元素 */
	long removeRange(String first, String last);

	ResultPage<E> resultPage();

	ResultPage<E> searchRange(String first, String last);

	BigListable<E> searchRangeList(String first, String last);

	ResultPage<E> startsWith(String prefix);

	BigListable<E> startsWithList(String prefix);

	BigListable<E> snapshot();

	Reference getReference();

	void setReference(Reference reference);
}
