/*
 * Keeps named integer counters in a chained hash table and, alongside it, a ranking: a doubly
 * linked list between a head sentinel holding Integer.MAX_VALUE and a tail sentinel holding
 * Integer.MIN_VALUE, ordered by descending total and capped at TOPS_MAX_SIZE entries. Each counter
 * update finds or creates its entry through getEntry under one reentrant lock, changes the count,
 * then moves the entry with orderUp or orderDown. An unranked entry joins the ranking through
 * onLoad when it rises. Each entry keeps a snapshot of its last flushed value so that flush can
 * tell which entries changed.
 */
package com.norsato.tern.counter.distribute;

import com.norsato.tern.ResultPage;
import com.norsato.tern.counter.Counter;
import com.norsato.tern.counter.ext.CounterItem;
import com.norsato.tern.counter.ext.CounterSynchro;
import com.norsato.tern.counter.ext.SyncItem;
import com.norsato.tern.ext.AbstractResultPage;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 计数器根据<code>DistributeItem</code>中的数量对条目按大小进行排序,维护排行队列并控制队列的长度<br>
 * {@link #getTops(int)} 取得排行<br>
 * {@link #removeAllEntry()}清空所有队列计数,重新开始<br>
 */
public abstract class DistributeCounter implements Counter {

	/**
	 * Cap on entries linked into the ranking; onLoad unlinks the lowest beyond it.
	 */
	static final int TOPS_MAX_SIZE = 1000;
	/**
	 * The no-argument and one-argument constructors pass a quarter of this, 16384, as maxCapacity.
	 */
	protected static final int MAXIMUM_CAPACITY = 1 << 16;
	public DistributeCounter() {
		this(16, MAXIMUM_CAPACITY / 4);
	}

	public DistributeCounter(int initialCapacity) {
		this(initialCapacity, MAXIMUM_CAPACITY / 4);
	}

	public DistributeCounter(int initialCapacity, int maxCapacity) {
		int capacity;
		// maxCapacity caps both the table length in rehash and the entry count in getEntry.
		m_MaxCapacity = maxCapacity;
		// Rounds initialCapacity up to a power of two, as indexFor masks with length - 1; 10 gives
		// 16, and 1 or less gives 1.
		for (capacity = 1; capacity < initialCapacity; capacity <<= 1) {
		}
		m_Lock = new ReentrantLock();
		m_Head = new DistributeItem(0, null, null, Integer.MAX_VALUE);
		m_Tail = new DistributeItem(0, null, null, Integer.MIN_VALUE);
		// init sets an empty table and an empty ranking, so the real table and threshold must be
		// assigned after it.
		init();
		m_Table = new DistributeItem[capacity];
		// Resize point at three quarters of capacity, e.g. 12 for 16.
		m_Threshold = capacity * 75 / 100;
	}

	protected void init() {
		m_Table = _nil;
		m_Threshold = 0;
		m_Size = 0;
		m_Head.after = m_Tail;
		// A self link marks an end: the head has no predecessor and the tail no successor, and
		// that is where the walks in orderUp and orderDown stop.
		m_Head.before = m_Head;
		m_Tail.before = m_Head;
		m_Tail.after = m_Tail;
		m_TopSize = 0;
	}

	public int size() {
		return m_Size;
	}

	public int inc(String id) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			int v = CounterItem.long2int(e.inc());
			orderUp(e);
			return v;
		} finally {
			m_Lock.unlock();
		}
	}

	public int inc(String id, int step) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			int v = CounterItem.long2int(e.addAndGet(step));
			orderUp(e);
			return v;
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * For an unranked entry, orderDown's walk ends at once, so decrementing never adds an entry to
	 * the ranking.
	 */
	public int dec(String id) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			int v = CounterItem.long2int(e.dec());
			e.orderDown();
			return v;
		} finally {
			m_Lock.unlock();
		}
	}

	public int set(String id, int count) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			long old = e.getTotal();
			e.set(count);
			// Equal old and new values leave the ranking position unchanged.
			if (old > count) {
				e.orderDown();
			} else if (old < count) {
				orderUp(e);
			}
			// The old value, as the other counters return.
			return CounterItem.long2int(old);
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * Compares expect with the full total but writes through set; an unknown id is created with 0
	 * even when the comparison fails.
	 */
	public boolean compareAndSet(String id, int expect, int value) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			if (expect != e.getTotal()) {
				return false;
			}
			e.set(value);
			if (expect > value) {
				e.orderDown();
			} else if (expect < value) {
				orderUp(e);
			}
		} finally {
			m_Lock.unlock();
		}
		return true;
	}

	/**
	 * Reading also creates a missing entry with 0, which then counts toward m_Size and the limits
	 * in getEntry.
	 */
	public int get(String id) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			return CounterItem.long2int(e.getTotal());
		} finally {
			m_Lock.unlock();
		}
	}

	public int addAndGet(String id, int add) {
		m_Lock.lock();
		try {
			final DistributeItem e = getEntry(id, OPTION_AUTO_CREATED);
			final long v = e.addAndGet(add);
			// A zero add takes the orderUp path, which offers an unranked entry to the ranking
			// through onLoad.
			if (add < 0) {
				e.orderDown();
			} else {
				orderUp(e);
			}
			return CounterItem.long2int(v);
		} finally {
			m_Lock.unlock();
		}
	}

	public ResultPage<String> getTops(int options) {
		return new ResultPageTops(options);
	}

	/**
	 * The entry stays in the table with total 0 and is moved within the ranking, not unlinked;
	 * only an absent id gives false.
	 */
	public boolean remove(String id) {
		m_Lock.lock();
		try {
			DistributeItem e = getEntry(id, OPTION_NONE);
			if (e == null) {
				return false;
			}
			long old = e.getTotal();
			e.set(0);
			if (old > 0) {
				e.orderDown();
			} else {
				e.orderUp();
			}
		} finally {
			m_Lock.unlock();
		}
		return true;
	}

	public void removeAllEntry() {
		// Read without the lock; m_Size is volatile.
		if (size() == 0) {
			return;
		}
		m_Lock.lock();
		try {
			// Flushing first records every dirty count before init drops the table and ranking.
			flush();
			init();
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * Walks the id's bucket chain comparing hash, then id. With OPTION_AUTO_CREATED a missing
	 * entry is created with value 0; otherwise null is returned.
	 */
	protected DistributeItem getEntry(final String id, final int options) {
		DistributeItem[] tab = m_Table;
		if (tab.length == 0) {
			m_Size = 0;
			if (OPTION_AUTO_CREATED != (OPTION_AUTO_CREATED & options)) {
				return null;
			}
			// Allocates a 16-slot table, or m_MaxCapacity slots if that is smaller.
			rehash();
			tab = m_Table;
		}
		int hash = hash(id);
		int index = indexFor(hash, tab.length);

		DistributeItem first = tab[index];
		DistributeItem e;
		for (e = first; e != null && (e.hash != hash || !id.equals(e.id)); e = e.next) {
			;
		}
		if (e == null && OPTION_AUTO_CREATED == (OPTION_AUTO_CREATED & options)) {
			// At the entry limit the whole counter is flushed, cleared and restarted; with the
			// default 16384, creating the 16385th entry drops all others and the ranking.
			if (m_Size >= m_MaxCapacity) {
				removeAllEntry();
				rehash();
			} else if (m_Size >= m_Threshold) {
				rehash();
			}

			// The table may have been replaced above, so index and chain head are recomputed.
			tab = m_Table;
			index = indexFor(hash, tab.length);
			first = tab[index];
			// next is final, so a new entry is always prepended to its chain.
			e = new DistributeItem(hash, id, first, 0);

			tab[index] = e;
			m_Size++;
			// A stored entry is offered to the ranking when it is loaded; any other entry joins it
			// on its first rise (orderUp).
			if (OPTION_WITHOUT_LOAD != (OPTION_WITHOUT_LOAD & options) && loadEntry(e) && onLoad(e)) {
				;
			}
		}
		return e;
	}

	/**
	 * <p>
	 * Rehashes the contents of this map into a new array with a larger capacity. This method is called when the number
	 * of keys in this map reaches the threshold.
	 * </p>
	 * <p>
	 * If current capacity is already m_MaxCapacity, this method does not resize the map.
	 * </p>
	 */
	protected void rehash() {
		DistributeItem[] oldTable = m_Table;
		int oldCapacity = oldTable.length;
		if (oldCapacity >= m_MaxCapacity) {
			return;
		}

		// An empty table grows to 16; otherwise capacity doubles, never past m_MaxCapacity; 8192
		// becomes 16384 with threshold 12288.
		int newCapacity = (oldCapacity < 1) ? 16 : oldCapacity << 1;

		if (newCapacity > m_MaxCapacity) {
			newCapacity = m_MaxCapacity;
		}

		if (oldCapacity == newCapacity) {
			return;
		}

		DistributeItem newTable[] = new DistributeItem[newCapacity];
		m_Threshold = (int) (newTable.length * 75 / 100);
		/*
		 * Reuse nodes when possible. The algorithm is similar to the one in the java.util.concurrent.ConcurrentHashMap
		 * implementation, but somewhat simpler because incremental resizing is not necessary.
		 */
		for (int i = 0; i < oldCapacity; i++) {
			DistributeItem e = oldTable[i];
			if (e != null) {
				DistributeItem next = e.next;
				int idx = indexFor(e.hash, newTable.length);
				if (next == null) { // special case for single node
					newTable[idx] = e;
				} else {
					// Reuse trailing consecutive sequence all at same slot
					DistributeItem lastRun = e;
					// lastRun ends at the first node of the chain's tail whose nodes all map to
					// one index; with new length 32 and hashes 3, 19, 35 (indexes 3, 19, 3), only
					// the node hashed 35 is reused and the other two are copied.
					int lastIdx = idx;
					for (DistributeItem last = next; last != null; last = last.next) {
						int k = indexFor(last.hash, newTable.length);
						if (k != lastIdx) {
							lastIdx = k;
							lastRun = last;
						}
					}
					newTable[lastIdx] = lastRun;
					// Clone all remaining nodes
					for (DistributeItem p = e; p != lastRun; p = p.next) {
						int k = indexFor(p.hash, newTable.length);
						DistributeItem n = newTable[k];
						// next is final, so nodes before lastRun are copied rather than relinked,
						// with their held part, time and flushed state.
						newTable[k] = new DistributeItem(p.hash, p.id, n, p.value);
						newTable[k].hold = p.hold;
						newTable[k].time = p.time;
						newTable[k].snapshot = p.snapshot;
						newTable[k].snapshotHold = p.snapshotHold;
						// Linking the copy after the original and then unlinking the original
						// keeps its ranking place; an unlinked original leaves the copy unlinked.
						newTable[k].addAfter(p);
						p.remove();
					}
				}
			}
		}
		m_Table = newTable;
	}

	/**
	 * Moves a risen entry up the ranking, or offers it to the ranking when it is not in it yet.
	 */
	protected void orderUp(DistributeItem e) {
		// An entry whose before is itself is not in the ranking.
		if (e.getBefore() == e) {
			onLoad(e);
		} else {
			e.orderUp();
		}
	}

	/**
	 * Hook: returning true makes getEntry offer the new entry to the ranking; here nothing is
	 * loaded.
	 */
	protected boolean loadEntry(final CounterItem entry) {
		return false;
	}

	protected boolean removeEntry(final DistributeItem entry) {
		// Negates the total into value and records it as flushed; a total of 5 leaves value and
		// snapshot at -5.
		entry.value = -entry.getTotal();
		flushEntry(entry);
		return true;
	}

	protected void flushEntry(DistributeItem entry) {
		// Taking value and hold as the snapshot makes isDirty false until the next change.
		entry.flushed(CounterItem.long2int(entry.value));
	}

	protected abstract CounterItem synch(SyncItem syncItem);

	public abstract void synch(CounterSynchro writer) throws IOException;

	public abstract List<DistributeItem> getLately(Date atdate);

	public void flush() {
		m_Lock.lock();
		try {
			DistributeItem[] tab = m_Table;
			// Walks every bucket chain, so entries outside the ranking are flushed too.
			for (int i = 0; i < tab.length; i++) {
				for (DistributeItem first = tab[i]; first != null; first = first.next) {
					if (first.isDirty()) {
						flushEntry(first);
					}
				}
			}
		} finally {
			m_Lock.unlock();
		}
	}

	/**
	 * A counter entry that is both a bucket-chain node, through the final next, and a ranking
	 * node, through before and after.
	 */
	protected static class DistributeItem extends CounterItem {
		/**
		 * The last flushed value and hold; isDirty compares them with value and hold.
		 */
		public volatile int snapshot;
		volatile long snapshotHold;
		final int hash;
		final DistributeItem next;
		volatile DistributeItem before;
		volatile DistributeItem after;
		
		protected DistributeItem(int h, String id, DistributeItem n, long v) {
			this(h, id, n, v, 0);
		}

		protected DistributeItem(int h, String id, DistributeItem n, long v, int hold) {
			super(id);
			next = n;
			hash = h;
			value = v;
			this.hold = hold;
			// Self links mean unranked; orderUp, orderDown and remove then change nothing.
			before = this;
			after = this;
			snapshot = long2int(v);
			snapshotHold = hold;
		}

		public DistributeItem getAfter() {
			return after;
		}

		public DistributeItem getBefore() {
			return before;
		}

		/**
		 * Walks toward the head past each predecessor with a smaller total and relinks after the
		 * first that is not smaller; with A(5), B(3), C(2) and C raised to 4, the order becomes A,
		 * C, B. Ties keep the entry behind its equals.
		 */
		protected void orderUp() {
			DistributeItem e = before;
			while (e != e.before) {
				if (e.getTotal() < getTotal()) {
					e = e.before;
				} else {
					break;
				}
			}
			if (this == e.before || this == e.after) {
				return;
			}
			remove();
			addAfter(e);
		}

		/**
		 * Walks toward the tail past each successor whose total is at least as large and relinks
		 * before the first smaller one or the tail, so a falling entry goes behind its equals.
		 */
		protected void orderDown() {
			DistributeItem e = after;
			while (e != e.after) {
				if (e.getTotal() >= getTotal()) {
					e = e.after;
				} else {
					break;
				}
			}
			if (this == e.before) {
				return;
			}
			remove();
			addBefore(e);
		}

		protected void remove() {
			before.after = after;
			after.before = before;
			before = this;
			after = this;
		}

		/**
		 * Both splice helpers require this node to be unlinked first.
		 */
		private void addBefore(final DistributeItem entry) {
			after = entry;
			before = entry.before;

			before.after = this;
			after.before = this;
		}

		private void addAfter(final DistributeItem entry) {
			before = entry;
			after = entry.after;

			before.after = this;
			after.before = this;
		}

		public boolean isDirty() {
			if (snapshot != value || snapshotHold != hold) {
				return true;
			}
			return false;
		}

		public void flushed(int snapshot) {
			this.snapshot = snapshot;
			snapshotHold = hold;
		}

		public String toString() {
			return (new StringBuilder(Integer.toHexString(hashCode()))).append('#').append(id).append('(').append(value).append(')').toString();
		}
	};

	/**
	 * A page over the live ranking. Its count is fixed when built: m_TopSize, or with
	 * OPTION_AUTO_CREATED the number of leading positive totals, at most 100.
	 */
	protected class ResultPageTops extends AbstractResultPage<String> {
		DistributeItem nextEntry;
		int pos;
		int size;

		ResultPageTops(int options) {
			m_Lock.lock();
			try {
			nextEntry = m_Head.after;
			size = m_TopSize;
			if (OPTION_AUTO_CREATED == (OPTION_AUTO_CREATED & options)) {
				size = 0;
				DistributeItem e = m_Head.after;
				while (e != e.after && e.getTotal() > 0 && size < 100) {
					size++;
					e = e.after;
				}
			}
			} finally {
				m_Lock.unlock();
			}
		}

		protected String get(int idx) {
			m_Lock.lock();
			try {
			// A backward request restarts the cursor at the first ranked entry; forward requests
			// continue from it, one step per id.
			if (idx < pos) {
				pos = 0;
				nextEntry = m_Head.after;
			}
			while (pos < idx && nextEntry != nextEntry.after) {
				pos++;
				nextEntry = nextEntry.after;
			}
			// Reaching the tail, whose after is itself, yields null.
			return nextEntry != nextEntry.after ? nextEntry.id : null;
			} finally {
				m_Lock.unlock();
			}
		}

		@Override
		public int getCount() {
			return size;
		}
	};

	private final int indexFor(int h, int length) {
		// Requires a power-of-two length: hash 37 with length 16 gives 5.
		return h & (length - 1);
	}

	// 打散hashCode的位分布
	private final int hash(Object x) {
		// indexFor uses only the low bits, so the high bits are mixed into them first.
		int h = x.hashCode();
		h += ~(h << 9);
		h ^= (h >>> 14);
		h += (h << 4);
		h ^= (h >>> 10);
		return h;
	}

	/**
	 * When the ranking is full, an entry not above the last is refused; otherwise it is added at
	 * the tail, moved up, and the lowest are unlinked until 1000 remain. With the last at 7, a
	 * total of 7 is refused, while 8 joins and the 7 drops out but stays in the table.
	 */
	protected boolean onLoad(DistributeItem item) {
		if (item.getBefore() != item) {// 已加载
			return false;
		}
		if (m_TopSize >= TOPS_MAX_SIZE) {
			DistributeItem last = m_Tail.getBefore();
			if (item.getTotal() <= last.getTotal()) {
				return false;
			}
		}
		item.addBefore(m_Tail);
		m_TopSize++;
		item.orderUp();
		while (m_TopSize > TOPS_MAX_SIZE && (m_Tail.getBefore() != m_Head)) {
			m_Tail.getBefore().remove();
			m_TopSize--;
		}
		return true;
	}

	/**
	 * Shared empty table left by init; getEntry allocates a real one on the next creation.
	 */
	protected static DistributeItem[] _nil = new DistributeItem[0];

	protected volatile DistributeItem[] m_Table;
	protected volatile int m_Size;
	protected volatile int m_Threshold;
	protected final int m_MaxCapacity;

	/**
	 * Number of entries linked between m_Head and m_Tail.
	 */
	protected volatile int m_TopSize;
	protected transient volatile DistributeItem m_Head;
	protected transient volatile DistributeItem m_Tail;
	protected final transient Lock m_Lock;

	/**
	 * Option bits tested by mask; OPTION_WITHOUT_LOAD skips loadEntry on creation.
	 */
	protected static final int OPTION_AUTO_CREATED = 1;
	protected static final int OPTION_NONE = 0;
	protected static final int OPTION_WITHOUT_LOAD = 16;
}
