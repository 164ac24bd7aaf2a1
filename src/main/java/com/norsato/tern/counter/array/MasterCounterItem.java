/*
 * Tracks, for one counter item, the latest value reported by each source node and sets the
 * inherited hold to their sum, so the master total converges on the sources' values rather than
 * accumulating increments.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.util.Misc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MasterCounterItem extends ArrayCounterItem {

	protected MasterCounterItem(final String id, final long t) {
		super(id, t);
	}

	/**
	 * Replaced by a larger copy when a new node appears, never grown in place.
	 */
	List<SynchItem> m_Synch = Collections.emptyList();

	/**
	 * 集聚计数值时，实际上是没有增量的概念，集聚模拟了来源节点一直在增量的方式，最终跟来源节点 的值一致。
	 */
	@Override
	public boolean sync(final String node, final long value) {
		long v = 0;
		SynchItem exist = null;
		// Values of all other nodes are summed while the matching node's entry is overwritten with
		// the new value.
		for (int i = m_Synch.size() - 1; i >= 0; i--) {
			final SynchItem si = m_Synch.get(i);
			if (Misc.eq(si.node, node)) {
				if (exist != null && value == exist.value) { return false; }
				exist = si;
				si.value = value;
			} else {
				v += si.value;
			}
		}
		// An unseen node is appended through a fresh copy of the list.
		if (exist == null) {
			exist = new SynchItem(node, value);
			final List<SynchItem> synch = new ArrayList<SynchItem>(m_Synch.size() + 1);
			synch.addAll(m_Synch);
			synch.add(exist);
			m_Synch = synch;
		}
		v += exist.value;
		// Example: nodes A=5 and B=7 are stored, then sync("A", 9) gives 7 + 9 = 16 as the new
		// hold.
		super.hold = v;
		return true;
	}

	protected static class SynchItem {
		final String node;
		volatile long value;

		SynchItem(final String n, final long v) {
			node = n;
			value = v;
		}
	}

}
