/*
 * Keeps a large list as a tree of pages whose root sits in m_Top. Every write takes the shared
 * lock, asks the current root for a replacement root and installs it through updateTop, so a
 * reader that has already read m_Top keeps working on that one root without locking. When a
 * persister is attached, updateTop records the write tick, counts unsaved writes and queues the
 * FlushHandler with the persister. Later, the handler's flush either saves at once or puts the
 * save off while writes keep coming, and flush0 writes the dirty root while holding the
 * persister's monitor. Readonly wraps one fixed root for snapshots, sub-arrays and read-only
 * views, and GC cleanup callbacks move idle pages offline either at once or after the next save.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.Holdable;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.SnapshottingBigArray;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.io.ReadOnlyException;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ClockTick;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.GcCleaner;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.TimeUtil;

import java.io.IOException;
import java.io.PrintStream;
import java.util.RandomAccess;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Copy-On_Writable大数组。
 *
 * @param <E> 元素类型
 */
public class CowBigArray<E> implements SnapshottingBigArray<E>, RandomAccess, Cleanable, Destroyable {

	/**
	 * Shared tick source: m_WriteTimePoint stores one of its ticks, and the write-merge interval
	 * is counted in its ticks.
	 */
	static final ClockTick _Ticker = ClockTick.getInstance(1);

	/**
	 * 空闲脱机的超时，可由系统属性配置
	 */
	public static int _IdelTimeout = Misc
			.toInt(System.getProperty(com.norsato.tern.array.big.cow.CowBigArray.class.getName() + ".idelTimeout"), 120);

	/**
	 * 写入合并的间隔控制。
	 */
	public static int _WriteMergeInterval = Misc
			.toInt(System.getProperty(com.norsato.tern.array.big.cow.CowBigArray.class.getName() + ".writeMergeInterval"), 3);

	/**
	 * Number of unsaved root changes at which flush saves at once, even while writes are still
	 * arriving; 1000 is the default when the system property is not set.
	 */
	public static int _MaxSuspend = Misc
			.toInt(System.getProperty(com.norsato.tern.array.big.cow.CowBigArray.class.getName() + ".maxSuspend"), 1000);

	protected final String m_Name;
	protected final PagePersister<E> m_Persister;
	protected final FlushHandler m_FlushHandler;
	/**
	 * Current root. Readers read it once and use that root throughout; writers replace it while
	 * holding m_Lock.
	 */
	protected volatile Page<E> m_Top;
	/**
	 * Cached snapshot of the current root; updateTop and offline clear it so that snapshot()
	 * builds a new one for the new root.
	 */
	protected Readonly<E> m_Snapshot;
	protected int m_IdelTimeout = _IdelTimeout;
	protected final Lock m_Lock;
	/**
	 * Set while offline runs on this array, so a second offline call on the same array only logs a
	 * warning.
	 */
	boolean m_Pending;
	protected Holdable m_Holder;

	/**
	 * Tick of the last root change; flush compares it with the merge interval to decide whether to
	 * put off the save.
	 */
	protected int m_WriteTimePoint;
	/**
	 * Count of root changes since the last save; flush0 sets it back to 0.
	 */
	protected volatile int m_WriteSuspend;

	/**
	 * In-memory array: there is no persister and no flush handler, so updateTop skips all flush
	 * bookkeeping.
	 */
	public CowBigArray() {
		m_Top = EmptyPage.empty();
		m_Lock = new ReentrantLock();
		m_Name = "";
		m_Persister = null;
		m_FlushHandler = null;
	}

	public CowBigArray(PagePersister<E> persister) throws IOException {
		this(persister, persister.getName());
	}

	/**
	 * The starting root comes from the persister, so existing stored content is visible at once.
	 */
	public CowBigArray(PagePersister<E> persister, String name) throws IOException {
		m_Name = name;
		m_Persister = persister;
		m_Top = persister.loadTop();
		m_Lock = new ReentrantLock();
		m_FlushHandler = new FlushHandler();
	}

	/**
	 * Used for read-only views: they share the caller's lock and have no flush handler.
	 */
	protected CowBigArray(Page<E> top, PagePersister<E> persister, Lock lock) {
		m_Top = top;
		m_Lock = lock;
		m_Name = "Readonly";
		m_Persister = persister;
		m_FlushHandler = null;
	}

	@Override
	public void setHolder(Holdable hold) {
		m_Holder = hold;
	}

	@Override
	public Holdable getHolder() {
		return m_Holder;
	}

	/**
	 * 切换快照。
	 * 
	 * @param top
	 */
	private void updateTop(Page<E> top) {
		updateTop(top, false);
	}

	/**
	 * A write that returns the same root object is skipped unless force is set; update and
	 * markChanged pass true because their change may leave the root object itself unchanged.
	 */
	protected void updateTop(Page<E> top, boolean force) {
		Page<E> old = m_Top;
		if (!force && old == top) {
			return;
		}
		m_Top = top;
		m_Snapshot = null;

		if (m_Persister != null) {
			m_WriteTimePoint = _Ticker.getTicker();
			// Incremented while the caller holds the lock, so writes made during a save are
			// counted toward the _MaxSuspend limit.
			m_WriteSuspend++;
			m_Persister.mark(m_FlushHandler);
		}
	}

	@Override
	public int size() {
		return m_Top.size();
	}

	@Override
	public void add(long index, E value) throws IndexOutOfBoundsException {
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			Page<E> ret = top.add(index, value);
			// A returned needExpand() marker means the current root cannot take the element, so
			// NodePage.expand builds a larger root from the old one instead.
			if (EmptyPage.needExpand() == ret) {
				ret = NodePage.expand(top, index, value);
			}
			updateTop(ret);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void add(E value) {
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			// Appends by inserting at the current size.
			long index = top.bigSize();

			Page<E> ret = top.add(index, value);
			if (EmptyPage.needExpand() == ret) {
				ret = NodePage.expand(top, index, value);
			}
			updateTop(ret);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E set(long index, E value) throws IndexOutOfBoundsException {
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			// The old value is read from the same root that is then replaced, so the value
			// returned matches the change made.
			E old = top.get(index);
			updateTop(top.set(index, value));
			return old;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void update(long index, E value) throws IndexOutOfBoundsException {
		Lock lock = lock();
		try {
			updateTop(m_Top.update(index, value), true);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E get(int index) {
		// Reads without locking, from whatever root is current at this moment.
		E v = m_Top.get(index);
		return v;
	}

	@Override
	public E remove(long index) throws IndexOutOfBoundsException {
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			E old = top.get(index);
			updateTop(top.remove(index, 1));
			return old;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void removeAll() {
		Lock lock = lock();
		try {
			// An already-empty array keeps its root, which avoids queuing a useless flush.
			if (m_Top.size() == 0) {
				return;
			}

			Page<E> top = new DataPage<E>(0);
			updateTop(top);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public <K> long binarySearch(ComparatorExt<? super E, K> c, K key) {
		Page<E> top = m_Top;
		// Searches the whole range 0..size-1; on an empty array the upper bound is -1.
		return ArrayUtils.binarySearch(top, c, key, 0, top.bigSize() - 1);
	}

	@Override
	public <K> long lessOf(ComparatorExt<? super E, K> c, K val) {
		return ArrayUtils.lessOf(m_Top, c, val);
	}

	@Override
	public <K> long greaterOf(ComparatorExt<? super E, K> c, K val) {
		return ArrayUtils.greaterOf(m_Top, c, val);
	}

	public <K> E put(ComparatorExt<? super E, K> c, K key, E value) {
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			long idx = ArrayUtils.binarySearch(top, c, key, 0, top.bigSize() - 1);
			if (idx >= 0) {
				E old = top.get(idx);
				top = top.set(idx, value);
				updateTop(top);
				return old;
			}
			// A missed search encodes the insertion point as -(point+1); for example, -3 gives
			// insertion at index 2, which keeps the list sorted. Insertion returns null and
			// replacement returns the old value.
			idx = -(1 + idx);
			Page<E> ret = top.add(idx, value);
			if (EmptyPage.needExpand() == ret) {
				ret = NodePage.expand(top, idx, value);
			}
			updateTop(ret);
		} finally {
			lock.unlock();
		}
		return null;
	}

	/**
	 * Accepts 0 <= index < size; with a size of 5, index 5 throws.
	 */
	private final void checkIndex(long index) throws IndexOutOfBoundsException {
		if (index >= 0 && index < bigSize()) {
			return;
		}

		throw new IndexOutOfBoundsException(index + " over [0..." + bigSize() + "]");
	}

	@Override
	public BigListable<E> subArray(long fromIndex, long toIndex) {
		// Both checks run before the empty-range test, so even an empty range needs fromIndex <
		// size, and on an empty array every call throws.
		checkIndex(fromIndex);
		checkIndex(toIndex - 1);

		if (fromIndex == toIndex) {
			return ArrayUtils.emptyBigListable();
		}

		Page<E> top = m_Top;
		// The sub-view shares this array's persister and lock but wraps only the sliced root.
		return new Readonly<E>(top.sub(fromIndex, toIndex), m_Persister, m_Lock);
	}

	@Override
	public String toString() {
		return toString(new StringBuilder(128)).toString();
	}

	/**
	 * Extra fields appear only when they apply: the unsaved-write count and ticks since the last
	 * write for a dirty root, a-offline when an offline is scheduled, and tree shape when the root
	 * is a node page or wraps one.
	 */
	public StringBuilder toString(StringBuilder sb) {
		Page<E> top = m_Top;
		sb.append("{cow:\"").append(getName()).append("\",size:").append(top.bigSize());
		if (top.isDirty()) {
			sb.append(",dirty:true,suspends:").append(m_WriteSuspend).append(",w-pending:")
					.append(_Ticker.getTicker() - m_WriteTimePoint);
		}
		if (null != m_FlushHandler) {
			if (m_FlushHandler.m_AfterOffline > Integer.MIN_VALUE) {
				sb.append(",a-offline:").append(m_FlushHandler.m_AfterOffline);
			}
			sb.append(",f-check:").append(m_FlushHandler.m_FlushCheck.get());
		}
		sb.append(",idel:").append(getIdelTimeout());
		NodePage<?> nodes = null;
		if (top instanceof NodePage) {
			nodes = (NodePage) top;
		} else if (top instanceof RemovablePage) {
			nodes = (NodePage) ((RemovablePage) top).getRawPage(NodePage.class);
		}
		if (null != nodes) {
			sb.append(",nodes:").append(nodes.getNodeCount()).append(",height:").append(nodes.getNodeHeight(0) - 1);
		}
		sb.append("}");
		return sb;
	}

	@Override
	public CowBigArray<E> readonly() {
		Page<E> top;
		FlushHandler fh = m_FlushHandler;
		if (null != fh) {
			top = fh.flush0();
		} else {
			top = m_Top;
		}

		Readonly<E> readonly = new Readonly<E>(top, m_Persister, m_Lock);
		return readonly;
	}

	@Override
	public CowBigArray<E> isolated() {
		CowBigArray<E> r = readonly();
		// Only views with at least GCCLEAN_MIN elements are registered with GcCleaner.
		if (r.bigSize() >= GCCLEAN_MIN) {
			GcCleaner.register(r);
		}
		return r;
	}

	@Override
	public CowBigArray<E> snapshot() {
		// The cached snapshot is reused only while it still wraps the current root. A new snapshot
		// gets no persister, so its offline does nothing.
		Readonly<E> snapshot = m_Snapshot;
		Page<E> top = m_Top;
		if (snapshot != null && top == snapshot.m_Top) {
			return snapshot;
		}

		snapshot = new Readonly<E>(top, null, m_Lock);
		m_Snapshot = snapshot;
		return snapshot;
	}

	/**
	 * Unbalanced means the tree is too tall for its size. For example, for size 12345 the loop
	 * counts fine up to 5, so the array is unbalanced only when height >= 7 and height >= 10, that
	 * is, a height of 10 or more. A height below 4 is never unbalanced.
	 */
	public boolean isUnbalance() {
		Page<E> top = m_Top;
		if (top != null) {
			int height = top.getNodeHeight(0) - 1;
			if (height < 4) {
				return false;
			}
			long size = top.bigSize();
			top = null;
			int fine = 1;
			while (size > 10) {
				fine++;
				size /= 10;
			}
			if (height < (fine + 2) || height < (fine * 2)) {
				return false;
			}

			return true;
		} else {
			return false;
		}
	}

	@Override
	public void dump(PrintStream printer) {
		Page<E> top = m_Top;
		printer.append("{name:").append(getName());
		printer.append(",size:").append(String.valueOf(top.bigSize()));
		printer.append(",height:").append(String.valueOf(top.getNodeHeight(0) - 1));
		if (top instanceof NodePage) {
			NodePage<?> nodes = (NodePage) top;
			printer.append(",nodes:").append(String.valueOf(nodes.getNodeCount()));
		}
		printer.println("}");
	}

	public void setIdelTimeout(int seconds) {
		m_IdelTimeout = seconds;
	}

	public int getIdelTimeout() {
		return m_IdelTimeout;
	}

	/**
	 * Does not wait: if the lock is busy, offlining is skipped. The replacement root from
	 * offlineOnIdle is installed only when it differs from the old root and no write changed m_Top
	 * in the meantime.
	 */
	protected void offline(int timeout) {
		if (null == m_Persister) {
			return;
		}
		Lock lock = getLock();
		if (!lock.tryLock()) {
			_Logger.warn("加锁失败，略过脱机操作 " + this);
			return;
		}
		try {
			if (m_Pending) {
				_Logger.warn("正在另一个线程中脱机 " + this);
				return;
			}

			m_Pending = true;
			Page<E> top = m_Top;
			Page.OfflineStat stat = null;
			// Statistics are gathered only when info logging would show them.
			if (_Logger.isInfoEnabled()) {
				stat = new Page.OfflineStat();
			}
			Page<E> ret = top.offlineOnIdle(m_Persister, timeout, 0, stat);
			if (ret != null && ret != top && top == m_Top) {
				m_Top = ret;
				m_Snapshot = null;

				_Logger.trace("offline(top){}{}", stat, this);
			} else if (ret == null) {
				_Logger.info("offline(none){}{}", stat, this);
			} else if (null == stat || stat.total == 0) {
				_Logger.trace("offline.{}", this);
			} else {
				_Logger.info("offline(inner){}{}", stat, this);
			}
		} finally {
			m_Pending = false;
			if (lock != null) {
				lock.unlock();
			}
		}
	}

	@Override
	public void onGcCleanup(int policy) {
		// Policy 3 runs the storage analysis in stat() and passes the policy to the persister,
		// unless the persister's stat call returns 4096. In both cases it returns without any
		// offlining.
		if (3 == policy) {
			if (m_Persister != null) {
				try {
					Page.PageStat stat = new Page.PageStat();
					if (4096 != m_Persister.stat("+", stat)) {
						stat();
						m_Persister.onGcCleanup(policy);
					} else {
						_Logger.trace("不分析{name:{},size:{}} {}", getName(), bigSize(), stat);
					}
				} catch (IOException e) {
					_Logger.warn(toString(), e);
				}
			}
			return;
		} else if (bigSize() > 16) {
			// For arrays with more than 16 elements: on a critical or low policy, a handler gets
			// an immediate offline scheduled after its next save; with no handler, offline runs at
			// once.
			if (POLICY_CRITICAL == policy || POLICY_LOW == policy) {
				FlushHandler fh = m_FlushHandler;
				if (fh != null) {
					fh.setAfterOffline(0);
					m_Persister.mark(fh);
				} else {
					offline(0);
				}
			} else if (POLICY_IDEL == policy) {
				FlushHandler fh = m_FlushHandler;
				// A dirty root first has to be saved, so the idle offline is scheduled for after
				// the save rather than run now.
				if (fh != null && m_Top.isDirty()) {
					fh.setAfterOffline(getIdelTimeout());
				} else {
					offline(getIdelTimeout());
				}
			}
		}

		if (null != m_Persister) {
			m_Persister.onGcCleanup(policy);
		}
	}

	@Override
	public void cleanup() {
		m_Snapshot = null;
		FlushHandler fh = m_FlushHandler;
		if (null != fh) {
			fh.flush0();
		}
		if (null != m_Persister) {
			m_Persister.cleanup();
		}
	}

	@Override
	public void destroy() {
		cleanup();
	}

	@Override
	public String getName() {
		return m_Name;
	}

	@Override
	public long bigSize() {
		return m_Top.bigSize();
	}

	@Override
	public E get(long index) {
		E v = m_Top.get(index);
		return v;
	}

	@Override
	public void addAll(BigListable<E> array) {
		long size = array.bigSize();

		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			for (long i = 0; i < size; i++) {
				E e = array.get(i);
				long index = top.bigSize();
				Page<E> ret = top.add(index, e);
				if (EmptyPage.needExpand() == ret) {
					ret = NodePage.expand(top, index, e);
				}
				top = ret;
			}

			updateTop(top);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void remove(long index, long count) throws IndexOutOfBoundsException {
		checkIndex(index);
		// A zero count returns only after the start index has been checked; a negative count
		// throws.
		if (0 == count) {
			return;
		} else if (count < 0) {
			throw new IllegalArgumentException("要删除的项数据不能<0");
		}
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			top = top.remove(index, count);
			updateTop(top);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void markChanged(long index) throws IndexOutOfBoundsException {
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			E v = top.get(index);
			updateTop(top.update(index, v), true);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Lock getLock() {
		return m_Lock;
	}

	public int getWriteMergeInterval() {
		return _WriteMergeInterval;
	}

	public int getMaxSuspend() {
		return _MaxSuspend;
	}

	/**
	 * 刷写状态维护器。
	 */
	class FlushHandler implements Flushable {

		volatile int m_AfterOffline = Integer.MIN_VALUE;

		/**
		 * Number of flush or flush0 calls running on this handler; flush uses it to detect
		 * overlapping calls.
		 */
		protected AtomicInteger m_FlushCheck = new AtomicInteger();

		public void setAfterOffline(int timeout) {
			// Keeps the smallest timeout asked for: 120 then 0 gives 0, and 0 then 120 stays at 0.
			if (Integer.MIN_VALUE == m_AfterOffline || m_AfterOffline > timeout) {
				m_AfterOffline = timeout;
			}
		}

		@Override
		public void flush() {
			int flushCheck = m_FlushCheck.incrementAndGet();
			try {
				// A count above 1 means another save is running, so the handler is queued again
				// instead of saving twice at once.
				if (flushCheck > 1) {
					// 再次标记化
					m_Persister.mark(this);
					_Logger.info("Flush busy,try again {}", this);
					return;
				}

				int t = m_AfterOffline;
				if (t > Integer.MIN_VALUE) {
					Lock lock = getLock();
					// If the lock is busy, only the save runs and m_AfterOffline stays set, so a
					// later flush tries the offline again.
					if (lock.tryLock()) {
						try {
							m_AfterOffline = Integer.MIN_VALUE;
							if (_Logger.isInfoEnabled()) {
								_Logger.info("flush after offline[" + t + "]" + this);
							}
							flush0();
							offline(t);
						} finally {
							lock.unlock();
						}
					} else {
						_Logger.warn("锁失败，略过脱机操作只刷写 " + this);
						flush0();
					}
				} else {
					// Saves when merging is off, when enough writes have been held back, or when
					// the interval has passed since the last write. For example, with interval 3
					// and the last write at tick 100, the save is put off at tick 102 and runs at
					// tick 103. do/while(false) only gives break a target.
					int interval = getWriteMergeInterval();
					do {
						// 如果间隔时间合适
						if (interval <= 0 || m_WriteSuspend >= getMaxSuspend()
								|| (m_WriteTimePoint + interval <= _Ticker.getTicker())) {
							flush0();
							break;
						}

						if (m_Top.isDirty()) {
							// A time point of 0 makes the interval test pass on the queued retry,
							// so the next flush saves.
							m_WriteTimePoint = 0;
							// 确保之后刷写
							m_Persister.mark(this);
						}
						if (_Logger.isTraceEnabled()) {
							_Logger.trace(new StringBuilder().append("{cow:").append(getName())
									.append(",页数:\"连续写入中（间隔").append(_Ticker.getTicker() - m_WriteTimePoint)
									.append("<").append(interval).append("），暂不刷写\"").append(",suspend:")
									.append(m_WriteSuspend).append(",dirty:").append(m_Top.isDirty()).append("}")
									.toString());
						}
					} while (false);
				}
			} finally {
				m_FlushCheck.decrementAndGet();
			}
		}

		/**
		 * Saves the current root while holding the persister's monitor and returns the root that
		 * was saved, or the current root when it is already clean.
		 */
		public Page<E> flush0() {
			m_FlushCheck.incrementAndGet();
			try {
				long timestamp = System.currentTimeMillis();
				int ret = 0;
				Page<E> top = null;
				try {
					synchronized (m_Persister) {
						top = m_Top;
						if (!top.isDirty()) {
							if (_Logger.isTraceEnabled()) {
								_Logger.info(new StringBuilder().append("{cow:").append(getName())
										.append(",页数:\"无刷写\"").append(",耗时(ms):").append(System.currentTimeMillis() - timestamp)
										.append("}").toString());
							}
							return top;
						}
						// Reset before saving, so writes arriving during the save start a new
						// count.
						m_WriteSuspend = 0;
						ret = top.save(m_Persister, true);
						m_Persister.flush(top);
					}
				} catch (ReadOnlyException e) {
					FlushHandler fh = m_FlushHandler;
					// The error is wrapped and rethrown when this handler is not the array's own;
					// otherwise the handler queues itself again and returns the unsaved root.
					if (fh != this) { // 切换了占用，不可以再刷写
						throw new WrapToDataAccessException(e);
					} else {
						m_Persister.mark(fh);
					}
					_Logger.warn("持久化失败，标记回刷写队列 " + this, e);
					return top;
				} catch (IOException e) {
					_Logger.error("持久化失败：" + this, e);
					throw new WrapToDataAccessException(e);
				} catch (OutOfMemoryError e) {
					// On running out of memory, pages are moved offline with a timeout of -1 and a
					// GC is requested before the error is rethrown.
					offline(-1);
					GcCleaner.gc();
					throw e;
				}

				m_Lock.lock();
				try {
					// Runs under the array lock so that clean() cannot overlap a write; false
					// means the root changed during the save and has to be saved again.
					if (!top.clean()) {
						m_Persister.mark(this); // 待刷写
						_Logger.warn(new StringBuilder().append("{cow:").append(getName())
								.append(",总项数：").append(top.bigSize()).append(",页数:").append(ret)
								.append(",err:\"刚刷写完又脏了:(\"}").toString());
					}
				} finally {
					m_Lock.unlock();
				}

				if (_Logger.isTraceEnabled()) {
					_Logger.info(new StringBuilder().append("{cow:").append(getName()).append(",总项数：")
							.append(bigSize()).append(",页数:").append(ret).append(",耗时(ms):")
							.append(System.currentTimeMillis() - timestamp).append("}").toString());
				}

				return top;
			} finally {
				m_FlushCheck.decrementAndGet();
			}
		}

		@Override
		public String toString() {
			return CowBigArray.this.toString();
		}
	}

	/**
	 * Wraps one fixed root: every write method throws, cleanup does nothing, and readonly()
	 * returns the view itself.
	 */
	protected static class Readonly<E> extends CowBigArray<E> {

		protected Readonly(Page<E> top, PagePersister<E> persister, Lock lock) {
			super(top, persister, lock);
		}

		@Override
		protected void offline(int timeout) {
			// Only a timeout of 0 or less offlines. A node page with an id is replaced by a
			// RemovablePage built from the persister, size and id; a RemovablePage is asked to
			// offline itself. Larger timeouts only log.
			if (timeout <= 0) {
				if (null == m_Persister) {
					return;
				}
				Page<E> top = m_Top;
				if (top instanceof NodePage) {
					if (!Misc.isEmpty(top.getId())) {
						top = new RemovablePage<E>(m_Persister, top.bigSize(), top.getId());
					}
				} else if (top instanceof RemovablePage) {
					top = top.offlineOnIdle(m_Persister, 0, 0, null);
				}
				if (null != top) {
					m_Top = top;

					StringBuilder sb = new StringBuilder(128).append("只读快照已脱机");
					toString(sb);
					_Logger.info(sb.toString());
				} else {
					StringBuilder sb = new StringBuilder(128).append("只读快照未能脱机");
					toString(sb);
					_Logger.info(sb.toString());
				}
				return;
			} else {
				StringBuilder sb = new StringBuilder(128).append("只读快照略过脱机[").append(timeout).append("]");
				toString(sb);
				_Logger.info(sb.toString());
			}
		}

		@Override
		public void add(long index, E value) throws IndexOutOfBoundsException {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void add(E value) {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public E set(long index, E value) throws IndexOutOfBoundsException {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public E remove(long index) throws IndexOutOfBoundsException {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void removeAll() {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public CowBigArray<E> readonly() {
			return this;
		}

		@Override
		public <K> E put(ComparatorExt<? super E, K> c, K key, E value) {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void cleanup() {
		}

		@Override
		public void addAll(BigListable<E> array) {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void remove(long index, long count) throws IndexOutOfBoundsException {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void markChanged(long index) throws IndexOutOfBoundsException {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void move(long fromIndex, long count, long toIndex) {
			throw new UnsupportedOperationException("只读快照不能修改");
		}

		@Override
		public void onGcCleanup(int policy) {
			// Policy 3 is ignored so that a view does not run the storage analysis of the array it
			// was taken from.
			if (3 == policy) {
				return;
			}
			super.onGcCleanup(policy);
		}
	}

	@Override
	public void enableCleanable(Class<? super E> clazz) {
		// Passed on only when a persister exists; in-memory arrays ignore it.
		if (null != m_Persister) {
			m_Persister.enableCleanable(clazz);
		}
	}

	@Override
	public void move(long fromIndex, long count, long toIndex) {
		checkIndex(fromIndex);
		// toIndex may equal the size, moving the item to the end, or be 0, moving it to the front;
		// otherwise toIndex - 1 has to be a valid index.
		if (0 != toIndex) {
			checkIndex(toIndex - 1);
		}
		if (fromIndex == toIndex) {
			return;
		} else if (count < 1) {
			throw new IllegalArgumentException("count不能小于1：" + count);
		}
		Lock lock = lock();
		try {
			Page<E> top = m_Top;
			if (1 == count) {
				E old = top.get(fromIndex);
				top = top.remove(fromIndex, 1);
				if (toIndex > fromIndex) {
					toIndex--;
				}
				Page<E> ret = top.add(toIndex, old);
				if (EmptyPage.needExpand() == ret) {
					ret = NodePage.expand(top, toIndex, old);
				}
				updateTop(ret);
			} else {
				throw new UnsupportedException("多项的move还待实现");
			}
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Takes the lock at once when it is free and otherwise waits, allowing interruption; an
	 * interrupt becomes an AbortException. Callers unlock in finally.
	 */
	private Lock lock() {
		final Lock lock = m_Lock;
		if (lock.tryLock()) {
			return lock;
		}

		try {
			lock.lockInterruptibly();
			return lock;
		} catch (InterruptedException e) {
			throw new AbortException("等锁中断" + this, e);
		}
	}

	/**
	 * A dirty root is saved first so that the statistics describe stored pages; the persister then
	 * receives the collected statistics through renew.
	 */
	public Page.PageStat stat() throws IOException {
		long ts = TimeUtil.currentTimeMillis();
		Page<E> top = m_Top;
		if (top.isDirty()) {
			top = m_FlushHandler.flush0();
		}
		Page.PageStat stat = new Page.PageStat();
		top.stat(m_Persister, stat, 0);
		m_Persister.renew(stat);

		_Logger.info("分析存储状态[{}ms] {} {}", TimeUtil.currentTimeMillis() - ts, stat, this);
		return stat;
	}
}
