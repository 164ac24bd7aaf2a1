/*
 * A NodeCounter of MasterCounterItems that merges sync data from many nodes, keeping each node's
 * contribution apart. collect pulls items a peer changed since the last pull and merges them under
 * that peer's node id. The pull cursor is stored as an ordinary item whose id is COUNTER_COLLECT
 * plus the node id. The static mappers write items with their per-node values as a nested array.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.Variant;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.SyncItem;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * 因为计数器的同步在时间上是没有先后顺序的，所以Master计数器在同步时要按两级进行处理。加入来自了多个节点的同步数据，则Master必须对各节点的
 * 数据进行加和等处理。
 */
public class MasterCounter extends NodeCounter<MasterCounterItem> {
	/**
	 * Items whose ids start with this prefix only hold collect cursors, and isIgnoreSynch turns
	 * them away when they arrive by sync.
	 */
	public final String COUNTER_COLLECT = "__collect_";

	@Override
	protected boolean isIgnoreSynch(SyncItem si) {
		return super.isIgnoreSynch(si) || si.getId().startsWith(COUNTER_COLLECT);
	}

	public MasterCounter(String name, MasterCounterHub hub) {
		super(name, hub);
	}

	/**
	 * A missing id gets a new zero-valued item, which is stored at once.
	 */
	protected MasterCounterItem getEntry(String id) {
		MasterCounterItem ci = m_Items.get(id);
		if (ci == null) {
			ci = new MasterCounterItem(id, 0L);
			m_Items.put(id, ci);
		}
		return ci;
	}

	public String getNameWithoutNamespace() {
		String name = getName();
		// The name is cut after its first dot only when that dot is not the first character;
		// "ns.hits" gives "hits", "a.b.c" gives "b.c", and ".x" stays as it is.
		int idx = name.indexOf('.');
		if (idx > 0) {
			name = name.substring(idx + 1);
		}
		return name;
	}

	/**
	 * 根据最后一次收集的时间点，采集新计数项并同步
	 */
	public void collect(CounterSynchro synchor) throws IOException {
		// 上一次收集点
		String node = synchor.getNodeId();
		String key = COUNTER_COLLECT + node;
		int t = get(key);
		// Counters made by a namespaced sync are named "ns.name"; the slave knows them as "name".
		String name = getNameWithoutNamespace();
		// Makes at most ten pull rounds per call and stops early when the peer returns nothing.
		// Each round uses the time of the last item in the snapshot as the new cursor and stores
		// it, so the next round or call starts from there.
		for (int i = 0; i < 10; i++) {
			Date lately = TimeUtil.getTimeFromSeconds(t);
			List<SyncItem> snapshot = synchor.lately(name, lately);
			if (snapshot == null || snapshot.size() == 0) {
				break;
			}
			// The whole snapshot is merged while holding the lock of m_Items; the cursor is stored
			// after the lock is released.
			Lock lock = m_Items.getLock();
			lock.lock();
			try {
				// Each node's value is merged separately, as a pushed sync merges it.
				for (SyncItem si : snapshot) {
					synch(node, si);
				}
			} finally {
				lock.unlock();
			}
			t = snapshot.get(snapshot.size() - 1).getTime();
			set(key, t);
		}
	}

	/**
	 * Writes a per-node entry as its node id in the id field and its value in "v".
	 */
	public static Mapper<MasterCounterItem.SynchItem> _SynchItemMapper = new AbstractMapper<MasterCounterItem.SynchItem>(
	      Metadata.valueOf("SynchItem", Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT64, "v"))) {
		@Override
		public com.norsato.tern.counter.array.MasterCounterItem.SynchItem fromMapped(Mapped mapped) {
			return new MasterCounterItem.SynchItem(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get("v")
			      .getLong());
		}

		@Override
		public void toMapped(com.norsato.tern.counter.array.MasterCounterItem.SynchItem object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.node));
			mapped.put("v", Variant.valueOf(object.value));
		}
	};

	@SuppressWarnings("unchecked")
	public static Mapper<MasterCounterItem> _MasterMapper = new AbstractMapper<MasterCounterItem>(Metadata.valueOf(
	      MasterCounterItem.class, Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT64, "v"),
	      Metaitem.valueOf(Metatype.INT64, "h"), Metaitem.valueOf(Metatype.INT64, "t"), Metaitem.valueOf(Metatype.ARRAY,
	            "s"))) {
		@Override
		protected void onInit() {
			super.onInit();
			// Sets the mapper used for the elements of the "s" array.
			setMappers(_SynchItemMapper);
		}

		@Override
		public MasterCounterItem fromMapped(Mapped mapped) {
			MasterCounterItem item = new MasterCounterItem(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get(
			      "v").getLong());
			item.hold = mapped.get("h").getLong();
			// "t" may be missing, and then the item keeps its default time.
			Variant t = mapped.get("t");
			if (t != null) {
				item.time = t.getInt();
			}
			item.m_Synch = getList(mapped.get("s"), _SynchItemMapper);
			return item;
		}

		@Override
		public void toMapped(MasterCounterItem object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.id));
			mapped.put("v", Variant.valueOf(object.value));
			mapped.put("h", Variant.valueOf(object.hold));
			mapped.put("t", Variant.valueOf(object.getTime()));

			List<MasterCounterItem.SynchItem> s = object.m_Synch;
			// "s" is written only when the item has per-node entries.
			if (s != null && s.size() > 0) {
				mapped.put("s", toVariant(mapped.createChildMapped(Metadata.ARRAY), s, _SynchItemMapper));
			}
		}
	};

}
