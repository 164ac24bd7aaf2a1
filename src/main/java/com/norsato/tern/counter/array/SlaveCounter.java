/*
 * Slave-side counter whose items are created on first access with an initial value supplied by its
 * hub.
 */
package com.norsato.tern.counter.array;

public class SlaveCounter extends NodeCounter<ArrayCounterItem> {

	public SlaveCounter(final String name, final SlaveCounterHub h) {
		super(name, h);
	}

	@Override
	protected ArrayCounterItem getEntry(final String id) {
		ArrayCounterItem ci = m_Items.get(id);
		if (ci == null) {
			ci = new ArrayCounterItem(id, 0);
			// The item is stored before its initial value is fetched and set, so the map already
			// holds it while the hub is queried.
			m_Items.put(id, ci);
			ci.set(((SlaveCounterHub) this.m_Hub).getEntryInitial(this, ci));
		}
		return ci;
	}
}
