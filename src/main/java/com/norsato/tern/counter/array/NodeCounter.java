/*
 * Keeps named long counters in an id-ordered big array map, a time-ordered map of recently changed
 * ids, and an in-memory top list capped at TOPS_MAX_SIZE and saved as one page through the hub's
 * tops persister. Each write takes the items map lock, fetches or creates the item through
 * getEntry, changes it, then calls onChange. onChange stamps the change time into the recent map,
 * marks the item changed and moves the item in the top list. The top list is loaded lazily and
 * written back when dirty. Node sync sends the recent changes since a stored position and applies
 * the totals that come back.
 */
package com.norsato.tern.counter.array;

import com.norsato.tern.Mapped;
import com.norsato.tern.Mapper;
import com.norsato.tern.Metadata;
import com.norsato.tern.Metaitem;
import com.norsato.tern.Metatype;
import com.norsato.tern.ResultPage;
import com.norsato.tern.Variant;
import com.norsato.tern.array.BigArrayMap;
import com.norsato.tern.array.Listable;
import com.norsato.tern.array.big.simple.ArrayPersister;
import com.norsato.tern.array.big.simple.Page;
import com.norsato.tern.array.big.simple.PageDi;
import com.norsato.tern.array.big.simple.PageLoad;
import com.norsato.tern.array.big.simple.SimpleBigArrayMap;
import com.norsato.tern.array.big.simple.SplitPage;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.counter.LongCounter;
import com.norsato.tern.counter.ext.CounterItem;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.SyncItem;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractMapper;
import com.norsato.tern.ext.AbstractResultPage;
import com.norsato.tern.ext.PrimitiveTypeMappers;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.search.IndexKeywords;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.GcCleanable;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;

/**
 * 节点的计数器。<br>
 * 使用SimpleBigArrayMap实现。
 */
public abstract class NodeCounter<E extends ArrayCounterItem> implements LongCounter, GcCleanable {

	/**
	 * Caps the linked top list, the persisted top page and each ResultPageTops.
	 */
	static final int TOPS_MAX_SIZE = 1000;
	static final int SYNC_MAX_SIZE = 1024;
	public static final int STARTSWITH_MAX = 50;

	/**
	 * Bits kept together in m_State. TOPS_NONE means a load found no top items, and while it is
	 * set effectTops ignores every change until a rebuild clears it.
	 */
	static final int STATE_TOPS_LOADED = 1;
	static final int STATE_TOPS_DIRTY = 2;
	static final int STATE_TOPS_NONE = 16;
	static final int STATE_REBUILD = 4;

	final String m_Name;
	final BigArrayMap<String, E> m_Items;
	final BigArrayMap<LatelyItem, LatelyItem> m_Lately;

	final String m_TopsPageId;
	TopsPageSave m_TopsFlush;

	transient volatile int m_State;

	volatile int m_Size;

	/**
	 * Sentinels for the top list, which runs in descending total order between them. The head
	 * carries Long.MAX_VALUE and the tail Long.MIN_VALUE. The head's before and the tail's after
	 * point to themselves, so walks stop where e == e.after or e == e.before.
	 */
	final ArrayCounterItem m_Head, m_Tail;

	final CounterHub<E> m_Hub;

	public NodeCounter(String name, CounterHub<E> hub) {
		m_Name = name;
		m_Hub = hub;
		m_Items = new SimpleBigArrayMap<String, E>(hub.getPersister(), hub.getFlusher(), _Comparator, name);
		m_Lately = new SimpleBigArrayMap<LatelyItem, LatelyItem>(hub.getLatelyPersister(), hub.getFlusher(),
			_ComparatorTime, name + "_lately");

		m_Head = new ArrayCounterItem(null, Long.MAX_VALUE);
		m_Tail = new ArrayCounterItem(null, Long.MIN_VALUE);
		m_Head.after = m_Tail;
		m_Head.before = m_Head;

		m_Tail.before = m_Head;
		m_Tail.after = m_Tail;

		m_TopsPageId = getName() + "_tops";

		m_Hub.join(this);

		loadTops(false);

		// An empty recent map next to existing items means it was never built, so a background
		// thread fills it from all items and the constructor does not block.
		if (0L == m_Lately.bigSize() && 0L < m_Items.bigSize()) {
			Thread t = new Thread("rebuild-lately") {
				public void run() {
					rebuildLately();
				}
			};
			t.start();
		}
	}

	protected abstract E getEntry(String id);

	private void loadTops(boolean rebuild) {
		// Returns when the list is already loaded, unless this is a rebuild request, the list is
		// empty and there are items. For example, LOADED set, rebuild true, m_Size 0 and 3 items
		// falls through to rebuild.
		if (STATE_TOPS_LOADED == (STATE_TOPS_LOADED & m_State) && (!rebuild || 0 != m_Size || 0L >= m_Items.bigSize())) {
			return;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			// Cleared first so that effectTops works during the load and rebuild below. It is set
			// again at the end if the list is still empty.
			m_State &= ~STATE_TOPS_NONE;
			if (0l < m_Items.bigSize()) {
				if (STATE_TOPS_LOADED != (STATE_TOPS_LOADED & m_State)) {
					// Only the first load reads the saved page. A failing persister is only
					// logged, leaving the list empty or partly filled.
					final PageLoad<TopsItem> pl = new TopsPageLoad();
					long now = System.currentTimeMillis();
					try {
						m_Hub.getTopsPersister().loadPage(pl);
					} catch (Exception e) {
						_Logger.warn("loadTops异常：" + this, e);
					}
					now = System.currentTimeMillis() - now;
					if (500 < now) {
						_Logger.warn(this + " load tops overtime(ms):" + now);
					} else if (_Logger.isDebugEnabled()) {
						_Logger.debug(this + " load tops overtime(ms):" + now);
					}
				}

				// The rebuild passes every item with original Long.MIN_VALUE. That value keeps
				// effectTops from marking the list dirty once per item.
				if (0 == m_Size && rebuild) {
					final long size = m_Items.bigSize();
					long now = System.currentTimeMillis();
					for (long i = 0; size > i; i++) {
						final ArrayCounterItem e = m_Items.get(i);
						effectTops(e, Long.MIN_VALUE);
					}
					now = System.currentTimeMillis() - now;
					if (500 < now) {
						_Logger.warn(this + " rebuild tops overtime(ms):" + now);
					} else if (_Logger.isDebugEnabled()) {
						_Logger.debug(this + " rebuild tops overtime(ms):" + now);
					}
				}
			}
			if (0 == m_Size) {
				m_State |= STATE_TOPS_LOADED | STATE_TOPS_NONE;
			} else {
				m_State |= STATE_TOPS_LOADED;
				TopsPageSave flush = m_TopsFlush;
				// The saver is created and joined to the hub flusher once, the first time the list
				// is non-empty. A rebuild that creates it also marks the list dirty so the rebuilt
				// list gets saved.
				if (null == flush) {
					flush = new TopsPageSave();
					m_TopsFlush = flush;
					m_Hub.getFlusher().join(m_TopsFlush);
					if (rebuild) {
						m_State |= STATE_TOPS_DIRTY;
					}
				}
			}
		} finally {
			lock.unlock();
		}
	}

	public String getName() {
		return m_Name;
	}

	public ResultPage<String> getTops(int options) {
		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			// A lazy load or rebuild happens here, so the page built next sees a filled list.
			loadTops(true);
		} finally {
			lock.unlock();
		}
		return new ResultPageTops(options);
	}

	/** 搜索以prefix开始的Items，结果按id排序 */
	public ResultPage<String> startsWith(String prefix) {
		return startsWith(prefix, 0);
	}

	/** 在first，last之间搜索Items */
	public ResultPage<String> searchRange(String first, String last) {
		// Sync positions are left out, and an empty range gives the shared empty page.
		final Listable<? extends ArrayCounterItem> result = skipSynch(m_Items.searchRange(first, last));
		return ResultPageTransfer.wrap(result);
	}

	/**
	 * 按prefix搜索，options可指定通配、不限上界及按总数排序
	 */
	@SuppressWarnings("unchecked")
	public ResultPage<String> startsWith(String prefix, final int options) {
		// With no prefix, every item except the sync positions is listed in id order, and options
		// are not used.
		if (Misc.isEmpty(prefix)) {
			final Listable<E> all = skipSynch(m_Items);
			return new AbstractResultPage<String>() {
				protected String get(int idx) {
					return all.get(idx).getId();
				}

				public int getCount() {
					return all.size();
				}
			};
		}

		Listable<? extends ArrayCounterItem> result = null;
		// Option bit 4 together with an '_' in the prefix selects a wildcard search. The search
		// relies on the wildcard matches sitting in one contiguous run of the id order.
		if (4 == (4 & options) && -1 != prefix.indexOf('_')) {
			long begin = 0;
			long end = m_Items.bigSize() - 1;
			while (begin <= end) {
				final long mid = (begin + end) / 2;
				// As this loop reads it, a negative result means the id sorts before the prefix
				// range, above 1 means after it, 0 is a match, and 1 is inside the range without
				// matching.
				int ret = IndexKeywords.startsWithWildcard(m_Items.get(mid).id, prefix);
				if (1 < ret) {
					end = mid - 1;
				} else if (0 > ret) {
					begin = mid + 1;
				} else {
					// Initial capacity is the width of the remaining window, at most
					// STARTSWITH_MAX. The int mask keeps the cast non-negative.
					int size = (int) (Integer.MAX_VALUE & (end - begin));
					if (STARTSWITH_MAX < size) {
						size = STARTSWITH_MAX;
					}
					final SimpleArray<E> list = new SimpleArray<E>(size);
					// Walks down from mid and then up from mid + 1, stopping at either edge of the
					// range or at STARTSWITH_MAX matches. The list holds the lower matches in
					// falling id order followed by the upper ones in rising order.
					for (long i = mid; i >= begin; i--) {
						if (list.size() >= STARTSWITH_MAX) {
							break;
						}
						E item = m_Items.get(i);
						if (0 > (ret = IndexKeywords.startsWithWildcard(item.id, prefix))) {
							break;
						}
						if (0 == ret && !isIgnoreSynch(item)) {
							list.add(item);
						}
					}
					for (long i = mid + 1; i <= end; i++) {
						if (list.size() >= STARTSWITH_MAX) {
							break;
						}
						E item = (E) m_Items.get(i);
						if (1 < (ret = IndexKeywords.startsWithWildcard(item.id, prefix))) {
							break;
						}
						if (0 == ret && !isIgnoreSynch(item)) {
							list.add(item);
						}
					}

					// Option bit 16 re-sorts by total, largest first. If no midpoint ever matched,
					// result stays null and wrap gives the empty page.
					if (1 < (size = list.size()) && 16 == (16 & options)) {
						list.sort(_ComparatorTotal);
					}
					result = list;
					break;
				}
			}
		} else {
			if (2 == (2 & options)) {
				result = skipSynch(m_Items.searchRange(prefix, null));
			} else {
				result = skipSynch(m_Items.searchRange(prefix, prefix + (char) 0xfffd));
			}

			if (1 < result.size() && 16 == (16 & options)) {
				result = ArrayUtils.sort((Listable<ArrayCounterItem>) result, _ComparatorTotal);
			}
		}

		return ResultPageTransfer.wrap(result);
	}

	/**
	 * Leaves the sync positions (isIgnoreSynch) out of an id-ordered listing, as getTops does. They
	 * all sort under "__", so only the ids there are looked at.
	 */
	private Listable<E> skipSynch(final Listable<E> ls) {
		final List<Integer> skip = new ArrayList<Integer>(2);
		// Starts at the first index not below "__" and stops at the first id that does not start
		// with "__". The recorded indexes therefore come out ascending.
		for (int i = 1 + ArrayUtils.lessOf(ls, _Comparator, "__"); i < ls.size() && ls.get(i).id.startsWith("__"); i++) {
			if (isIgnoreSynch(ls.get(i))) {
				skip.add(i);
			}
		}
		if (skip.isEmpty()) {
			return ls;
		}
		return new Listable<E>() {
			public int size() {
				return ls.size() - skip.size();
			}

			public E get(int index) {
				// Shifts the index past every skipped position at or before it. With skip [2, 3],
				// get(2) becomes 3 and then 4.
				for (int i = 0; i < skip.size() && skip.get(i) <= index; i++) {
					index++;
				}
				return ls.get(index);
			}
		};
	}

	public String toString() {
		if (null != m_Name) {
			return m_Name + '/' + m_Items.bigSize() + '#' + hashCode();
		}
		return super.toString() + '/' + m_Items.bigSize();
	}

	/***
	 * 辅助对象
	 */

	public static Mapper<ArrayCounterItem> _Mapper = new AbstractMapper<ArrayCounterItem>(Metadata.valueOf(
		ArrayCounterItem.class,
		new Metaitem[] { Metaitem.valueOf(Metatype.INT64, "h"), Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT64, "v"),
				Metaitem.valueOf(Metatype.INT32, "t") })) {
		// The "t" field may be absent from a record, in which case the item keeps its default
		// time.
		public ArrayCounterItem fromMapped(Mapped mapped) {
			final ArrayCounterItem item = new ArrayCounterItem(mapped.get(Metaitem.ID_STRING.name).getString(),
				mapped.get("v").getLong());
			item.hold = mapped.get("h").getLong();
			final Variant t = mapped.get("t");
			if (null != t) {
				item.time = t.getInt();
			}
			return item;
		}

		public void toMapped(ArrayCounterItem object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.id));
			mapped.put("v", Variant.valueOf(object.value));
			mapped.put("h", Variant.valueOf(object.hold));
			mapped.put("t", Variant.valueOf(object.getTime()));
		}
	};

	// ---

	public static Mapper<LatelyItem> _TimeMapper = new AbstractMapper<LatelyItem>(Metadata.valueOf(LatelyItem.class,
		new Metaitem[] { Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT32, "t") })) {
		// A recent entry holds only the id and the change time in seconds, and it is ordered by
		// _ComparatorTime.
		public LatelyItem fromMapped(Mapped mapped) {
			final LatelyItem item = new SimpleLatelyItem(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get("t")
				.getInt());
			return item;
		}

		public void toMapped(LatelyItem object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.getId()));
			mapped.put("t", Variant.valueOf(object.getTime()));
		}
	};

	public static Mapper<TopsItem> _TopsMapper = new AbstractMapper<TopsItem>(Metadata.valueOf(TopsItem.class,
		new Metaitem[] { Metaitem.ID_STRING, Metaitem.valueOf(Metatype.INT64, "v") })) {
		// A saved top entry holds the id and its total at save time. TopsPageLoad turns it back
		// into a list node.
		public TopsItem fromMapped(Mapped mapped) {
			final TopsItem item = new TopsItem(mapped.get(Metaitem.ID_STRING.name).getString(), mapped.get("v").getLong());
			return item;
		}

		public void toMapped(TopsItem object, Mapped mapped) {
			mapped.put(Metaitem.ID_STRING.name, Variant.valueOf(object.id));
			mapped.put("v", Variant.valueOf(object.value));
		}
	};

	// ---

	static class ResultPageTransfer extends AbstractResultPage<String> {

		/**
		 * Presents a list of counter items as a page of their ids.
		 */
		public ResultPageTransfer(Listable<? extends ArrayCounterItem> ls) {
			m_Elements = ls;
		}

		protected final Listable<? extends ArrayCounterItem> m_Elements;

		static ResultPage<String> wrap(Listable<? extends ArrayCounterItem> ls) {
			// An empty result, or none from a wildcard search, gives the shared empty page.
			if (null == ls || 0 == ls.size()) {
				return ResultPages.<String> empty();
			}
			return new ResultPageTransfer(ls);
		}

		protected String get(int idx) {
			return m_Elements.get(idx).id;
		}

		public int getCount() {
			return (int) (Integer.MAX_VALUE & m_Elements.size());
		}
	}
	
	// ---

	protected class ResultPageTops extends AbstractResultPage<String> {

		/**
		 * The constructor fixes the count, while get walks the live linked list. nextEntry and pos
		 * cache the walk so that rising indexes continue from the last position.
		 */
		ArrayCounterItem nextEntry;
		int size, pos;

		ResultPageTops(final int options) {
			this.nextEntry = m_Head.after;
			this.size = m_Size;
			if (TOPS_MAX_SIZE < this.size) {
				this.size = TOPS_MAX_SIZE;
			}

			// Option bit 1 counts only the leading entries whose total is above zero, still at
			// most TOPS_MAX_SIZE.
			if (1 == (1 & options)) {
				this.size = 0;
				for (ArrayCounterItem e = m_Head.after; e != e.after; e = e.after) {
					if (0 >= e.getTotal() || this.size >= TOPS_MAX_SIZE) {
						break;
					}
					this.size++;
				}
			}
		}

		protected String get(int idx) {
			// A lower index than the cached one restarts the walk from the first list entry.
			if (idx < pos) {
				pos = 0;
				nextEntry = m_Head.after;
			}
			for (; pos < idx; pos++) {
				if (nextEntry == nextEntry.after) {
					break;
				}
				nextEntry = nextEntry.after;
			}
			// Null comes back once the walk reaches the tail, which can happen if the list shrank
			// after the count was taken.
			return (nextEntry.after == nextEntry) ? null : nextEntry.id;
		}

		public int getCount() {
			return size;
		}
	}

	// ---

	public int dec(String id) {
		return CounterItem.long2int(decLong(id));
	}

	public long decLong(String id) {
		if (Misc.isEmpty(id)) {
			return 0L;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem e = getEntry(id);
			final long v = e.dec();
			// The value before the decrement is v + 1. onChange uses it to pick the direction the
			// item moves in the top list.
			onChange(e, v + 1, false);
			return v;
		} finally {
			lock.unlock();
		}
	}

	public int get(final String id) {
		return CounterItem.long2int(getLong(id));
	}

	public long getValue(String id) {
		// Returns the item's own value field without creating the item. getLong returns the total
		// instead.
		final ArrayCounterItem ci = m_Items.get(id);
		return null == ci ? 0L : ci.getValue();
	}

	/**
	 * 直接设置计数器的值，忽略hold的状态
	 */
	public void setValue(String id, long value) {
		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			ArrayCounterItem e = getEntry(id);
			// Change is detected on the total. Only the value field is written, so a total that
			// stays the same skips onChange entirely.
			long old = e.getTotal();
			e.value = value;
			if (old != e.getTotal()) {
				onChange(e, old, false);
			}
		} finally {
			lock.unlock();
		}
	}

	public long getLong(String id) {
		if (Misc.isEmpty(id)) {
			return 0L;
		}

		final ArrayCounterItem ci = m_Items.get(id);
		return null == ci ? 0L : ci.getTotal();
	}

	public int inc(String id) {
		return CounterItem.long2int(incLong(id));
	}

	public long incLong(final String id) {
		if (Misc.isEmpty(id)) {
			return 0L;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem e = getEntry(id);
			final long v = e.inc();
			// onChange gets the total before the change so the item moves up the top list.
			onChange(e, v - 1l, false);
			return v;
		} finally {
			lock.unlock();
		}
	}

	public long incLong(final String id, final int step) {
		if (Misc.isEmpty(id)) {
			return 0L;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem e = getEntry(id);
			long v = e.addAndGet(step);
			// The old total is v - step, so a negative step moves the item down.
			onChange(e, v - step, false);
			return v;
		} finally {
			lock.unlock();
		}
	}

	public int inc(String id, int step) {
		return CounterItem.long2int(incLong(id, step));
	}

	/**
	 * 将计数器置为零，不删除项
	 */
	public boolean remove(String id) {
		if (Misc.isEmpty(id)) {
			return false;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem ci = m_Items.get(id);
			if (null == ci) {
				return false;
			}

			final long old = ci.getTotal();
			// An item already at zero is left untouched, yet true is still returned because the
			// item exists.
			if (0 != old) {
				ci.set(0);
				onChange(ci, old, false);
			}
		} finally {
			lock.unlock();
		}
		return true;
	}

	/**
	 * 删除所有项并清空TOP表
	 */
	public void removeAll() {
		if (0 == m_Items.bigSize()) {
			return;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			m_Items.removeAll();
			m_Lately.removeAll();
			// The sentinels are relinked to an empty list. The list is marked dirty so the flush
			// after the unlock writes an empty top page.
			m_Head.after = m_Tail;
			m_Head.before = m_Head;
			m_Tail.before = m_Head;
			m_Tail.after = m_Tail;
			m_Size = 0;
			m_State |= STATE_TOPS_DIRTY;
		} finally {
			lock.unlock();
		}
		TopsPageSave flush = m_TopsFlush;
		if (null != flush) {
			flush.flush();
		}
	}

	public int set(final String id, final int value) {
		return CounterItem.long2int(set(id, (long) value));
	}

	public long set(final String id, final long value) {
		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem e = getEntry(id);
			final long old = e.getTotal();
			e.set(value);
			if (old != e.getTotal()) {
				onChange(e, old, false);
			}

			// Returns the total from before the write, not the new one.
			return old;
		} finally {
			lock.unlock();
		}
	}

	public boolean compareAndSet(String id, int expect, int value) {
		return compareAndSet(id, (long) expect, (long) value);
	}

	public boolean compareAndSet(String id, long expect, long value) {
		// Equal expect and value return false without a lookup, even when the total matches.
		if (Misc.isEmpty(id) || expect == value) {
			return false;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem ci = m_Items.get(id);
			if (null == ci) {
				// A missing item counts as zero, so an expect of 0 creates it through set.
				if (0L == expect) {
					set(id, value);
					return true;
				}
				return false;
			}
			if (ci.getTotal() != expect) {
				return false;
			}

			ci.set(value);
			// The total equalled expect, so expect serves as the original.
			onChange(ci, expect, false);
		} finally {
			lock.unlock();
		}
		return true;
	}

	protected void onChange(ArrayCounterItem item, long original, boolean isSync) {
		if (!isSync) {
			// Only local changes are stamped into the recent map, so totals applied by sync are
			// not sent out again as recent. The old recent entry is found by the item's current
			// time and id. The item's time is therefore updated only after the replace, and one
			// entry per second is written at most.
			int lastupdate = TimeUtil.getSecondsFromTime(System.currentTimeMillis());
			if (item.getTime() != lastupdate) {
				LatelyItem update = new SimpleLatelyItem(item.getId(), lastupdate);
				m_Lately.replace(item, update, update);
				item.time = update.getTime();
			}
		}
		m_Items.markChanged(item.id);
		effectTops(item, original);
	}

	private void effectTops(ArrayCounterItem item, long original) {
		// The sync positions (isIgnoreSynch) are not counts and stay out of the top list.
		if (null == item || STATE_TOPS_NONE == (STATE_TOPS_NONE & m_State) || isIgnoreSynch(item)) {
			return;
		}

		// An item whose before link is not itself is already in the list and only needs to move.
		// Rises go up, anything else goes down.
		if (item.getBefore() != item) {
			if (original < item.getTotal()) {
				item.orderUp();
			} else {
				item.orderDown();
			}
			if (Long.MIN_VALUE != original) {
				m_State |= STATE_TOPS_DIRTY;
			}
			return;
		}

		// A full list only admits an item whose total beats the last entry's total.
		if (m_Size >= TOPS_MAX_SIZE) {
			final ArrayCounterItem last = m_Tail.getBefore();
			if (item.getTotal() <= last.getTotal()) {
				return;
			}
		}

		// Unlinks any other node with the same id, such as a detached copy made by TopsPageLoad,
		// so each id appears once.
		for (ArrayCounterItem e = m_Tail.before; e != e.before; e = e.before) {
			if (item.id.equals(e.id)) {
				e.remove();
				m_Size--;
				if (CounterHub._DebugEnabled) {
					CounterHub._Logger.debug("TOP表中旧的项(orderUp)：" + e + '/' + this);
				}
				break;
			}
		}

		// The new item is appended just above the tail and then moved up to its place. The lowest
		// entries beyond the cap are then dropped.
		item.addBefore(m_Tail);
		m_Size++;
		item.orderUp();

		while (m_Size > TOPS_MAX_SIZE) {
			if (m_Tail.getBefore() == m_Head) {
				break;
			}
			m_Tail.getBefore().remove();
			m_Size--;
		}

		// Load and rebuild pass Long.MIN_VALUE and do not mark the list dirty. Real changes do.
		if (Long.MIN_VALUE != original) {
			m_State |= STATE_TOPS_DIRTY;
		}
	}

	public void cleanup() {
		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			// Pending top changes are saved before the list is dropped, so a later load can
			// restore the list.
			TopsPageSave flush = m_TopsFlush;
			if (null != flush) {
				flush.flush();
			}

			// Unlinks every node from the head onward. The loop stops at the tail, whose after
			// points to itself.
			ArrayCounterItem p = m_Head;
			while (p != p.after) {
				ArrayCounterItem c = p;
				p = p.after;
				c.remove();
			}

			m_Head.after = m_Tail;
			m_Head.before = m_Head;
			m_Tail.before = m_Head;
			m_Tail.after = m_Tail;
			// Clearing LOADED makes the next loadTops read the saved page again.
			m_State &= ~STATE_TOPS_LOADED;
			m_Size = 0;
		} finally {
			lock.unlock();
		}
		m_Items.cleanup();
		m_Lately.cleanup();
	}

	public void onGcCleanup(int policy) {
		m_Items.onGcCleanup(policy);
		m_Lately.onGcCleanup(policy);
		// At low or critical memory the in-memory top list is dropped as well. The maps get their
		// own cleanup on every policy.
		if (POLICY_LOW == policy || POLICY_CRITICAL == policy) {
			cleanup();
		}
	}

	// ---

	private static final int compareLong(long v1, long v2) {
		// Compares without subtracting, so extreme totals cannot overflow the result.
		return v1 == v2 ? 0 : (v1 > v2 ? 1 : -1);
	}

	public static ComparatorExt<CounterItem, Long> _ComparatorTop = new ComparatorExt<CounterItem, Long>() {
		public int compareTo(CounterItem element, Long key) {
			return compareLong(element.getTotal(), key);
		}

		public int compare(CounterItem o1, CounterItem o2) {
			return compareLong(o1.getTotal(), o2.getTotal());
		}
	};

	public static Comparator<CounterItem> _ComparatorTotal = new Comparator<CounterItem>() {
		/** 按总数降序排序 */
		public int compare(CounterItem o1, CounterItem o2) {
			return compareLong(o2.getTotal(), o1.getTotal());
		}
	};

	public static ComparatorExt<LatelyItem, LatelyItem> _ComparatorTime = new ComparatorExt<LatelyItem, LatelyItem>() {
		public int compareTo(LatelyItem element, LatelyItem key) {
			// Orders by time first and then by id. An empty id sorts first within a second, which
			// is what getLately's search key relies on.
			int ret = element.getTime() - key.getTime();
			if (0 == ret) {
				ret = element.getId().compareTo(key.getId());
			}
			return ret;
		}

		public int compare(LatelyItem o1, LatelyItem o2) {
			return compareTo(o1, o2);
		}
	};

	// ---

	class TopsPageLoad implements PageLoad<TopsItem> {
		public void add(TopsItem value) {
			final ArrayCounterItem item;

			// With fewer than 2 * TOPS_MAX_SIZE items, the live item is looked up, so later
			// changes move it in place. A missing id gives null, which effectTops ignores. Larger
			// maps get a detached node carrying the saved total, which effectTops replaces by id
			// once the real item changes.
			if ((2 * TOPS_MAX_SIZE) > m_Items.bigSize()) {
				item = m_Items.get(value.id);
			} else {
				item = new ArrayCounterItem(value.id, value.value);
			}
			effectTops(item, Long.MIN_VALUE);
		}

		public void add(String id, long position, int size) {
			throw new UnsupportedException("此功能不支持");
		}

		public String getArrayName() {
			return null;
		}

		public String getId() {
			return m_TopsPageId;
		}

		public int getSize() {
			return 0;
		}

		public void init(int type, int size) {
		}
	}

	// ---

	class TopsPageSave implements Page<TopsItem>, Flushable {

		/**
		 * A snapshot of the top list in order, rebuilt on each dirty flush and saved as the single
		 * page with id m_TopsPageId. Its other page operations are not supported.
		 */
		final SimpleArray<TopsItem> m_Tops = new SimpleArray<TopsItem>(0);

		public void add(long index, TopsItem value) {
			throw new UnsupportedException("此功能不支持");
		}

		public void clear() {
			throw new UnsupportedException("此功能不支持");
		}

		public TopsItem get(long index) {
			return m_Tops.get((int) index);
		}

		public String getArrayName() {
			return null;
		}

		public String getId() {
			return m_TopsPageId;
		}

		public Page<TopsItem> getPage(long index) {
			return null;
		}

		public long getPosition() {
			return 0;
		}

		public long getRealPosition() {
			return 0;
		}

		public Page<TopsItem> locationPage(long index) {
			return null;
		}

		public boolean offlineOnIdle(int seconds) {
			return false;
		}

		public TopsItem remove(long index) {
			throw new UnsupportedException("此功能不支持");
		}

		public TopsItem set(long index, TopsItem value) {
			throw new UnsupportedException("此功能不支持");
		}

		public TopsItem update(long index, TopsItem value) {
			throw new UnsupportedException("此功能不支持");
		}

		public void setPageDi(PageDi<TopsItem> di) {
			throw new UnsupportedException("此功能不支持");
		}

		public void setPosition(long position) {
			throw new UnsupportedException("此功能不支持");
		}

		public long size() {
			return m_Tops.size();
		}

		public SplitPage<TopsItem> split(PageDi<TopsItem> di, int pos) {
			return null;
		}

		public int flush(ArrayPersister<TopsItem> persister) {
			persister.savePage(this);
			return 1;
		}

		public String genId() {
			return m_TopsPageId;
		}

		public void flush() {
			if (STATE_TOPS_DIRTY != (STATE_TOPS_DIRTY & m_State)) {
				return;
			}

			// Checked once without the lock and again under it, so concurrent flushes save at most
			// once per change. The top list is loaded first, so a list that was dropped is not
			// saved as empty.
			loadTops(false);

			final Lock lock = m_Items.getLock();
			lock.lock();
			try {
				if (STATE_TOPS_DIRTY != (STATE_TOPS_DIRTY & m_State)) {
					return;
				}

				// Dirty is cleared before copying, so changes made after the copy mark it dirty
				// again for the next flush.
				m_State &= ~STATE_TOPS_DIRTY;
				final int size = (m_Size > TOPS_MAX_SIZE) ? TOPS_MAX_SIZE : m_Size;
				m_Tops.removeAll();
				if (size > 0) {
					m_Tops.ensureCapacity(size);
					for (ArrayCounterItem next = m_Head.after; (m_Tops.size() < size && next != next.after); next = next.after) {
						m_Tops.add(new TopsItem(next.id, next.getTotal()));
					}
				}
			} finally {
				lock.unlock();
			}
			
			// The save runs outside the items lock, inside a begin/commit pair.
			final ArrayPersister<TopsItem> persister = m_Hub.getTopsPersister();
			persister.savePageBegin();
			persister.savePage(this);
			persister.savePageCommit();
		}

		public void dirty() {
			m_State |= STATE_TOPS_DIRTY;
		}

		public void remove(long index, long count) {
			throw new UnsupportedException("此功能不支持");
		}

		public int getPageTotal() {
			return 1;
		}

		public String toString() {
			return NodeCounter.this.toString();
		}

		public void cleanup() {
		}
		
		public boolean isDirty() {
			return STATE_TOPS_DIRTY == (STATE_TOPS_DIRTY & m_State);
		}
	}

	// --- 节点同步信息

	public CounterItem synch(final String node, final SyncItem item) {
		// Sync positions of other nodes are never applied and give null.
		if (isIgnoreSynch(item)) {
			return null;
		}

		final Lock lock = m_Items.getLock();
		lock.lock();
		try {
			final ArrayCounterItem e = getEntry(item.getId());
			final long original = e.getTotal();
			if (e.sync(node, item.getSyncValue())) {
				onChange(e, original, true);
			}
			return e;
		} finally {
			lock.unlock();
		}
	}

	protected boolean isIgnoreSynch(SyncItem si) {
		return si.getId().startsWith("__synch_");
	}

	public void synch(final CounterSynchro synchor) throws IOException {
		// This node's sync position is stored as the value of an ordinary counter. Its value is
		// the time in seconds of the last recent entry sent.
		final String key = "__synch_" + m_Hub.getNodeId();
		long t = getValue(key);
		// At most 10 batches per call. The loop stops early when there is nothing new or when the
		// synchroniser returns null.
		for (int i = 0; i < 10; i++) {
			final Date lately = TimeUtil.getTimeFromSeconds(t);
			final List<? extends SyncItem> snapshot = getLately(lately);
			if (0 == snapshot.size()) {
				break;
			}

			final List<SyncItem> result = synchor.synch(m_Hub.getNodeId(), getName(), snapshot);
			if (null == result) {
				break;
			}

			final Lock lock = m_Items.getLock();
			lock.lock();
			try {
				for (SyncItem si : result) {
					if (isIgnoreSynch(si)) {
						continue;
					}
					final ArrayCounterItem e = getEntry(si.getId());
					final long original = e.getTotal();
					// Totals returned by the peer are applied as sync changes, so they are not
					// stamped into the recent map.
					if (e.syncTotal(si.getSyncValue())) {
						onChange(e, original, true);
					}
				}
			} finally {
				lock.unlock();
			}

			// Advances the position to the last sent entry's time. The next batch starts at that
			// second again, so entries sharing it are sent twice rather than skipped.
			t = ((ArrayCounterItem) snapshot.get(snapshot.size() - 1)).getTime();
			setValue(key, t);
		}
	}

	/** 取lately时间之后有变化的项 */
	public List<ArrayCounterItem> getLately(final Date lately) {
		if (0 == m_Lately.bigSize()) {
			return Collections.emptyList();
		}

		final int t = TimeUtil.getSecondsFromTime(lately);
		LatelyItem li = new SimpleLatelyItem("", t);
		final List<LatelyItem> latelyItems;
		m_Lately.getLock().lock();
		try {
			// Searching with an empty id at time t lands just before the first entry at or after
			// t.
			long begin = 1L + m_Lately.lessOf(li);
			if (begin >= m_Lately.bigSize()) {
				return Collections.emptyList();
			}
			latelyItems = new ArrayList<LatelyItem>();
			int ls = t + 5;
			for (; begin < m_Lately.bigSize(); begin++) {
				li = m_Lately.get(begin);
				// After 500 entries, collection goes on only while the time stays equal to the
				// previous entry's, so a batch never splits a second. For example, with the 500th
				// at second 100, the next entry at 100 is added and one at 101 ends the batch.
				if (latelyItems.size() >= 500 && li.getTime() > ls) {
					break;
				}
				ls = li.getTime();
				latelyItems.add(li);
			}
		} finally {
			m_Lately.getLock().unlock();
		}

		if (0 == latelyItems.size()) {
			return Collections.emptyList();
		}
		if (1 == latelyItems.size()) {
			return Collections.singletonList(m_Items.get(latelyItems.get(0).getId()));
		}
		final List<ArrayCounterItem> result = new ArrayList<ArrayCounterItem>(latelyItems.size());
		// Recent entries whose item has since gone are dropped from the result.
		for (int i = 0; i < latelyItems.size(); i++) {
			li = latelyItems.get(i);
			final ArrayCounterItem item = m_Items.get(li.getId());
			if (null != item) {
				result.add(item);
			}
		}
		return result;
	}

	public boolean rebuildLately() {
		m_Items.getLock().lock();
		// The flag, changed under the items lock, lets only one rebuild run at a time. A second
		// caller gets false at once.
		if (STATE_REBUILD == (STATE_REBUILD & m_State)) {
			m_Items.getLock().unlock();
			return false;
		}
		m_State |= STATE_REBUILD;
		m_Items.getLock().unlock();

		try {
			long size;
			// Adds every item from the end down and repeats the whole pass if the item count
			// changed meanwhile.
			do {
				size = m_Items.bigSize();
				for (long i = size - 1; 0 <= i; i--) {
					final ArrayCounterItem item = m_Items.get(i);
					m_Lately.put(item, item);
				}
			} while (m_Items.bigSize() != size);
		} finally {
			m_Items.getLock().lock();
			m_State &= ~STATE_REBUILD;
			m_Items.getLock().unlock();
		}
		return true;
	}

	// 排序辅助

	final ComparatorExt<E, String> _Comparator = new ComparatorExt<E, String>() {
		// Defines the id order that m_Items is kept in and that every range and prefix search here
		// depends on.
		public int compareTo(E element, String key) {
			return PrimitiveTypeMappers.stringCompareTo(element.id, key);
		}

		public int compare(E o1, E o2) {
			return PrimitiveTypeMappers.stringCompareTo(o1.id, o2.id);
		}
	};
}
