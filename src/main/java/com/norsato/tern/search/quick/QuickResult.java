/*
 * Holds the elements produced by joining keyword entries, along with a key string built from the
 * entries' ids, the rate and an optional prefix. Non-empty element arrays are sorted with
 * COMPARATOR_RATE and trimmed when constructed. Empty or null input shares one static empty array.
 * newResultPage wraps the elements in a Page, and its comparator sort works on a new Array built
 * from them.
 */
package com.norsato.tern.search.quick;

import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.search.IndexResult;
import com.norsato.tern.search.IndexResults;
import com.norsato.tern.search.quick.IndexEntry.Element;
import com.norsato.tern.util.Array;

import java.util.Comparator;

public class QuickResult {
	static class Page extends AbstractResultPage<IndexResult> implements IndexResults {

		private Array<Element> elements;

		Page(Array<Element> elements) {
			this.elements = elements;
		}

		@Override
		protected IndexResult get(int idx) {
			return elements.get(idx);
		}

		@Override
		public int getCount() {
			return elements.size();
		}

		@Override
		public void sort(String attribut, int option) {

			 //TODO not implemented yet.
		}

		/**
		 * 复制元素后整体重新排序, limit 仅做边界修正.
		 */
		@Override
		public void sort(Comparator<IndexResult> c, int limit) {
			// With fewer than two elements the order is already final, so nothing is allocated.
			if (elements.size() < 2)
				return;
			if (Integer.MAX_VALUE == limit) {
				elements = new Array<Element>(elements);
			} else {
				if (-1 == limit) {
					limit = 100;
				}
				if (limit > elements.size())
					limit = elements.size();
				elements = new Array<Element>(elements);
			}
			elements.sort(c);
		}

	}

	/**
	 * Declaration order matters: _nilElement must exist before the private constructor reads it,
	 * and _nil before _nilResult is built from it.
	 */
	static final Array<Element> _nilElement = Array.emptyArray();
	public static final QuickResult _nil = new QuickResult();
	private static final IndexResults _nilResult = _nil.newResultPage();

	final String m_Key;
	final Array<Element> m_Elements;

	public static final IndexResults empty() {
		return _nilResult;
	}

	private QuickResult() {
		m_Elements = _nilElement;
		m_Key = "";
	}

	/**
	 * The key is built even when the join yields nothing. Example: entries with ids 7 and 9, rate
	 * 3 and prefix "ab" give "7;9;#3#ab".
	 */
	public QuickResult(Array<IndexEntry> entrys, int rate, String prefixKey) {
		Array<Element> elements = IndexEntry.join(entrys, rate, prefixKey);
		m_Key = joinKey(entrys, rate, prefixKey);
		if (elements == null || elements.size() == 0) {
			m_Elements = _nilElement;
			return;
		}
		m_Elements = elements;
		m_Elements.sort(IndexEntry.COMPARATOR_RATE);
		m_Elements.trimToSize();
	}

	public QuickResult(String key, Array<Element> elements) {
		m_Key = key;
		if (elements == null || elements.size() == 0) {
			m_Elements = _nilElement;
			return;
		}
		m_Elements = elements;
		m_Elements.sort(IndexEntry.COMPARATOR_RATE);
		m_Elements.trimToSize();
	}

	/**
	 * joins may be null but unions is iterated directly. Example: joins [a], unions [b, c], rate 2
	 * and no prefix give "a;#b;c;#2". With no joins the result is "#b;c;#2".
	 */
	public static final String unionKey(Array<IndexEntry> unions, Array<IndexEntry> joins, int rate, String prefixKey) {
		StringBuilder sb = new StringBuilder();
		if (joins != null && joins.size() > 0) {
			for (IndexEntry ik : joins) {
				if (ik != null)
					sb.append(ik.getId());
				sb.append(';');
			}
		}
		sb.append('#');
		for (IndexEntry ik : unions) {
			if (ik != null)
				sb.append(ik.getId());
			sb.append(';');
		}
		sb.append('#').append(rate);
		if (prefixKey != null && prefixKey.length() > 0)
			sb.append('#').append(prefixKey);
		return sb.toString();
	}

	public static final String joinKey(Array<IndexEntry> entrys, int rate, String prefixKey) {
		StringBuilder sb = new StringBuilder();
		for (IndexEntry ik : entrys) {
			if (ik != null)
				sb.append(ik.getId());
			sb.append(';');
		}
		sb.append('#').append(rate);
		if (prefixKey != null && prefixKey.length() > 0)
			sb.append('#').append(prefixKey);
		return sb.toString();
	}

	public String getKey() {
		return m_Key;
	}

	public IndexResults newResultPage() {
		return new Page(m_Elements);
	}

	public int size() {
		return m_Elements.size();
	}
}
