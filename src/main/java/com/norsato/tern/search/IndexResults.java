/*
 * A page of search results that can be re-sorted by an element attribute. _empty is one shared
 * empty set. Singleton and Empty make sort do nothing, because zero or one result has no order to
 * change.
 */
package com.norsato.tern.search;

import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;

/**
 * 搜索结果集，默认按权重降序.
 * 
 */
public interface IndexResults extends ResultPage<IndexResult> {
	/**
	 * 空结果集。
	 */
	IndexResults _empty = new Empty();

	/**
	 * 按元素的属性重新排序，无元素的结果排在最后。
	 * 
	 * @param attribut
	 *            属性名
	 * @param option
	 *            第0位为1时降序
	 */
	void sort(String attribut, int option);

	/**
	 * Holds exactly one result.
	 */
	class Singleton extends ResultPages.Singleton<IndexResult> implements IndexResults {
		public Singleton(IndexResult r) {
			super(r);
		}

		@Override
		public void sort(String attribut, int option) {
		}
	}

	/**
	 * Holds no results; the shared _empty instance uses it.
	 */
	class Empty extends ResultPages.Empty<IndexResult> implements IndexResults {
		@Override
		public void sort(String attribut, int option) {
		}
	}
}
