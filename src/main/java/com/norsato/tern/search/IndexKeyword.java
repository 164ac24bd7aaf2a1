/*
 * Defines a keyword: its text, an id shared by synonyms, and a rate. COMPARATOR_RATE orders
 * keywords from the highest rate to the lowest.
 */
package com.norsato.tern.search;

import java.util.Comparator;

/**
 * 索引关键词.
 * 
 */
public interface IndexKeyword {
	/**
	 * 按权重降序。
	 */
	Comparator<IndexKeyword> COMPARATOR_RATE = new Comparator<IndexKeyword>() {
		@Override
		public int compare(IndexKeyword o1, IndexKeyword o2) {
			// Putting o2 first reverses the order. Integer.compare avoids the overflow that
			// subtracting two rates could cause.
			return Integer.compare(o2.getRate(), o1.getRate());
		}
	};

	/**
	 * 关键词的文本，即词典的键。
	 */
	String getKeyword();

	/**
	 * 索引编号，同义词共用一个编号；null或空串时以关键词文本作为编号。
	 */
	String getId();

	/**
	 * 权重。在搜索中以下值有特殊含义：-1为前缀过滤，65536为必配，61440为优先，28672为主键。
	 */
	int getRate();
}
