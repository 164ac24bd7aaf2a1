/*
 * A counter item that is also a node in a doubly linked list; a new or unlinked item links to
 * itself. orderUp and orderDown move an item toward the front or back by comparing totals, so
 * higher totals stay ahead of lower ones.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.counter.ext.CounterItem;

/**
 * 使用双向链表的计数项， 通过改变顺序排列成为一个有序链表。
 */
public class ArrayCounterItem extends CounterItem implements LatelyItem {
	protected volatile ArrayCounterItem before = this;
	protected volatile ArrayCounterItem after = this;

	protected ArrayCounterItem(String id, long value) {
		// The third argument to the CounterItem constructor is the item's time, so a new item
		// starts at time 0.
		super(id, value, 0);
	}

	public boolean sync(String node, long value) {
		// The node id is ignored here; only the value is merged.
		return super.sync(value);
	}

	public ArrayCounterItem getAfter() {
		return after;
	}

	public ArrayCounterItem getBefore() {
		return before;
	}

	/**
	 * 这个计数值是否向上移动（前移）
	 */
	protected void orderUp() {
		ArrayCounterItem e = before;
		// This walks back past every predecessor with a smaller total and stops at the first one
		// that is not smaller, or at an item linked to itself; the item is then moved in right
		// after it.
		while (e != e.before) {
			if (e.getTotal() < getTotal()) {
				e = e.before;
			} else {
				break;
			}
		}
		if (e != before) {
			remove();
			addAfter(e);
		}
	}

	protected void orderDown() {
		ArrayCounterItem e = after;
		while (e != e.after) {
			// Equal totals are stepped over, so a moved item goes behind the others that share its
			// total.
			if (e.getTotal() >= getTotal()) {
				e = e.after;
			} else {
				break;
			}
		}
		if (e != after) {
			remove();
			addBefore(e);
		}
	}

	/**
	 * The links are reset to the item itself so that addBefore or addAfter can relink it. These
	 * updates take several separate writes with no lock at this level.
	 */
	void remove() {
		before.after = after;
		after.before = before;

		before = this;
		after = this;
	}

	/**
	 * The item must already be unlinked; otherwise its old neighbours would still point at it.
	 */
	void addBefore(ArrayCounterItem entry) {
		after = entry;
		before = entry.before;

		before.after = this;
		after.before = this;
	}

	void addAfter(ArrayCounterItem entry) {
		before = entry;
		after = entry.after;

		before.after = this;
		after.before = this;
	}

	@Override
   public String toString() {
		return new StringBuilder(Integer.toHexString(hashCode())).append('#').append(id).append('(').append(value)
		.append(')').toString();
   }
}
