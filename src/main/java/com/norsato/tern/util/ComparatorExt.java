package com.norsato.tern.util;

import java.util.Comparator;

/**
 * 可以和键比较的比较器
 *
 * @param <E> 元素
 * @param <K> 键
 */
public interface ComparatorExt<E, K> extends Comparator<E> {

	/**
	 * 与compare同样的符号：元素排在键之前时为负数，相等为0，之后为正数
	 */
	int compareTo(E element, K key);
}
