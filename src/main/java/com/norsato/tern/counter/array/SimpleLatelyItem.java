/*
 * Holds a fixed id and time pair as the plainest LatelyItem.
 */
package com.norsato.tern.counter.array;

/**
 * 只有标识和时间的最近更新项。
 */
class SimpleLatelyItem implements LatelyItem {
	final String id;
	final int time;

	SimpleLatelyItem(final String id, final int time) {
		this.id = id;
		this.time = time;
	}

	public String getId() {
		return id;
	}

	public int getTime() {
		return time;
	}
}
