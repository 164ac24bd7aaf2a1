/*
 * Slave-side hub that persists plain counter items through Storage-backed big arrays or
 * file-system persisters and builds SlaveCounter instances. When migration is enabled and a
 * synchro is configured, new entries start from the total held by the upper-level node instead of
 * zero. The namespace can be set only once and is passed on to the synchro.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.array.big.simple.SimpleFsPersister;
import com.norsato.tern.storage.Storage;
import com.norsato.tern.storage.StorageBigArray;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Misc;

import java.io.IOException;

public class SlaveCounterHub extends CounterHub<ArrayCounterItem> {

	boolean m_IsMigrate;
	protected String m_Namespace;

	public SlaveCounterHub(final Storage db) {
		this(db, null);
	}

	public SlaveCounterHub(final Storage db, final Flusher f) {
		super(f, new StorageBigArray<>(db, NodeCounter._Mapper), new StorageBigArray<>(db,
				NodeCounter._TopsMapper), new StorageBigArray<>(db, NodeCounter._TimeMapper));
	}

	int getEntryInitial(final SlaveCounter c, final ArrayCounterItem entry) {
		// Zero is the starting value unless both a synchro exists and migration was switched on.
		if (this.m_Synchro == null || !this.m_IsMigrate) { return 0; }
		try {
			// Asks the upper node for the current total of this counter and item id.
			return this.m_Synchro.get(c.getName(), entry.getId());
		} catch (final IOException e) {
			_Logger.error(c.getName() + "$" + entry.getId(), e);
		}
		return 0;
	}

	/**
	 * 设置在本地未累积计数时，是否要向上级节点（中心机/激活机）获取总计数。
	 * 手动设置为真，在本地计数被删除或重建时，向上级获取计数为初值，以达到不致完全丢失计数数据。
	 * 上级节点如果未有相应的总计数，这个功能也就会失效。
	 * 主要用于slave计数器重建。
	 * @param m
	 */
	public void setMigrate(final boolean m) {
		this.m_IsMigrate = m;
	}

	public String getNamespace() {
		return this.m_Namespace;
	}

	public void setNamespace(final String namespace) {
		// Once a non-empty namespace is set, any further call throws IllegalArgumentException,
		// even with the same value.
		if (!Misc.isEmpty(this.m_Namespace)) { throw new IllegalArgumentException("\u4e0d\u80fd\u66f4\u6539\u547d\u540d\u7a7a\u95f4[" + this.m_Namespace + "]=>[" + namespace + "]"); }
		this.m_Namespace = namespace;
		// A synchro attached later does not receive the namespace here; only an already present
		// one is updated.
		if (this.m_Synchro != null) {
			this.m_Synchro.setNamespace(namespace);
		}
	}

	@Override
	protected NodeCounter<ArrayCounterItem> getCounterBySync(final String name, final String namespaceId) {
		return this.getCounter(name);
	}

	@Override
	protected NodeCounter<ArrayCounterItem> openCounterBySync(final String name, final String namespaceId) {
		// Unlike the master hub, opening never creates a counter; an unknown name yields null.
		return this.getCounter(name);
	}

	@Override
	public NodeCounter<ArrayCounterItem> createCounter(final String name) {
		// Lowercasing matches the master hub, so both sides name counters the same way.
		final String _lowerName = name.toLowerCase();
		final NodeCounter<ArrayCounterItem> c = this.getCounter(_lowerName);
		if (c != null) { return c; }
		return new SlaveCounter(_lowerName, this);
	}
	
	public SlaveCounterHub(final String fsBase) {
		this(fsBase, null, false);
	}

	public SlaveCounterHub(final String fsBase, final Flusher f, final boolean fullpath) {
		super(f, new SimpleFsPersister<>(fsBase, NodeCounter._Mapper, fullpath),
				new SimpleFsPersister<>(fsBase, NodeCounter._TopsMapper, false),
				new SimpleFsPersister<>(fsBase, NodeCounter._TimeMapper, fullpath));
	}
	
}
