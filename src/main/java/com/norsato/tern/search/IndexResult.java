package com.norsato.tern.search;

/**
 * 一个搜索结果.
 * 
 */
public interface IndexResult {
	/**
	 * 元素的键。
	 */
	String getKey();

	/**
	 * 命中的各关键词的权重之和。
	 */
	int getRate();

	/**
	 * 元素，可能为null。
	 */
	IndexElement getElement();
}
