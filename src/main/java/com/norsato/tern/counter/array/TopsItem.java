/*
 * Immutable pair of item id and value used when ranking counter items.
 */
package com.norsato.tern.counter.array;

/**
 * 计数器排序用的结构
 */
class TopsItem {
	final String id;
	final long value;

	TopsItem(final String id, final long value) {
		this.id = id;
		this.value = value;
	}
}
