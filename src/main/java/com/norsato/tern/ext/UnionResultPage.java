/*
 * Merges result pages into one, dropping duplicates and optionally sorting.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 多个结果集的并集
 */
public final class UnionResultPage {

	private UnionResultPage() {
	}

	/**
	 * 合并多个结果集，相同（equals）的元素只留一个；comparator不为null时按其排序
	 */
	public static <E> ResultPage<E> union(List<ResultPage<E>> pages, Comparator<E> comparator) {
		// Insertion order is kept, so without a comparator items follow page order and the first
		// of any equal items wins.
		LinkedHashSet<E> all = new LinkedHashSet<E>();
		for (ResultPage<E> rp : pages) {
			all.addAll(ResultPages.toList(rp, ResultPage.LIMIT_NONE));
		}
		List<E> ls = new ArrayList<E>(all);
		return comparator == null ? ResultPages.<E> toResultPage(ls) : ResultPages.toResultPage(ls, comparator);
	}
}
