/*
 * Delays and batches flushes. mark records an object with the time it was first marked. A daemon
 * thread wakes every interval, takes out the entries that are old enough plus every joined object,
 * and flushes them outside the lock. A failed flush is logged and the object is marked again for a
 * later round. The m_Marks monitor guards all shared state and is also what the daemon waits on.
 * destroy stops the daemon, waits for its current round, then flushes everything in the calling
 * thread.
 */
package com.norsato.tern.ext;

import java.io.IOException;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import com.norsato.tern.Searchable;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.Destroyable;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.Shutdown;

/**
 * 延时刷写器
 * <p>
 * 一个守护线程每interval秒醒来一次，刷写标记已满period秒（或到下次醒来时将超过period秒）的对象，
 * 以及全部join的对象。所以标记的对象最多等待period秒。刷写失败的记录日志并重新标记。
 */
public class DelayFlusher implements Flusher, Destroyable {
	/** destroy等待守护线程结束的最长时间（毫秒） */
	static final long DESTROY_WAIT = 60000L;

	/** 标记后最多等待的纳秒数 */
	protected final long m_Period;
	/** 守护线程醒来的间隔（毫秒） */
	protected final long m_Interval;
	/** 待刷写的对象及其首次标记的时间（System.nanoTime），也是守护线程等待用的锁 */
	protected final Map<Flushable, Long> m_Marks = new IdentityHashMap<Flushable, Long>();
	/** 每个周期都刷写的对象 */
	protected final Set<Flushable> m_Joins = Collections.newSetFromMap(new IdentityHashMap<Flushable, Boolean>());
	/**
	 * Set once by destroy under the m_Marks lock; after that the daemon exits and mark flushes at
	 * once in the caller.
	 */
	protected volatile boolean m_Stop;
	/** 本线程正在刷写时，停止后再次标记的对象 */
	protected final ThreadLocal<Set<Flushable>> m_Again = new ThreadLocal<Set<Flushable>>();
	protected final Thread m_Daemon;

	/**
	 * @param period 标记后最多等待的秒数
	 * @param interval 守护线程醒来的间隔秒数
	 */
	public DelayFlusher(int period, int interval) {
		// A negative period is treated as zero, so every mark is due at the next wake-up.
		if (period < 0) {
			period = 0;
		}
		if (interval <= 0) {
			// Example: period 30 and interval 0 give a 30-second wake-up, and period 0 with
			// interval 0 gives 1 second, so the daemon never calls wait(0), which would block
			// until notified.
			interval = period > 0 ? period : 1;
		}
		// The period is kept in nanoseconds to compare with System.nanoTime marks, and the
		// interval in milliseconds for Object.wait.
		m_Period = period * 1000000000L;
		m_Interval = interval * 1000L;
		m_Daemon = new Thread(this::daemon, "DelayFlusher#" + hashCode());
		m_Daemon.setDaemon(true);
		Shutdown.register(this);
		m_Daemon.start();
	}

	/**
	 * @param period 标记后最多等待的秒数，也是守护线程醒来的间隔
	 */
	public DelayFlusher(int period) {
		this(period, period);
	}

	private void daemon() {
		_Logger.info(this + " start.");
		for (;;) {
			synchronized (m_Marks) {
				if (m_Stop) {
					break;
				}
				try {
					// Wakes after the interval, or early when destroy calls notifyAll; mark does
					// not notify, so flushes are otherwise only timed.
					m_Marks.wait(m_Interval);
				} catch (InterruptedException e) {
					// Nothing else owns this thread; the next cycle runs as usual.
				}
				// Checked again after the wait, so a destroy during the wait ends the loop without
				// another round and destroy flushes the rest itself.
				if (m_Stop) {
					break;
				}
			}
			// Entries that would pass the period before the next wake-up are flushed now.
			flushAll(collect(System.nanoTime() + m_Interval * 1000000L - m_Period, false));
		}
		_Logger.info(this + " stop.");
	}

	/**
	 * 取出首次标记不晚于deadline的对象（all为true时取出全部）及全部join的对象
	 */
	protected Set<Flushable> collect(long deadline, boolean all) {
		// Identity-based like m_Marks and m_Joins, so objects are deduplicated by reference and
		// not by equals.
		Set<Flushable> set = Collections.newSetFromMap(new IdentityHashMap<Flushable, Boolean>());
		synchronized (m_Marks) {
			for (Iterator<Map.Entry<Flushable, Long>> it = m_Marks.entrySet().iterator(); it.hasNext();) {
				Map.Entry<Flushable, Long> e = it.next();
				// Example: with period 30 s and interval 10 s, the daemon passes a deadline of now
				// minus 20 s, so an object marked 25 s ago is taken now instead of at 35 s. The
				// subtraction form stays correct when nanoTime wraps.
				if (all || e.getValue().longValue() - deadline <= 0) {
					set.add(e.getKey());
					it.remove();
				}
			}
			// Joined objects stay in m_Joins and are added to every round.
			set.addAll(m_Joins);
		}
		return set;
	}

	/**
	 * 逐个刷写，失败的记录日志并重新标记。刷写中（停止后）再次标记的对象不在刷写中递归刷写，
	 * 而在这一轮之后再刷写一轮。
	 */
	protected void flushAll(Set<Flushable> flushables) {
		if (flushables.isEmpty()) {
			return;
		}
		// A non-null set means this thread is already inside flushAll, reached again through a
		// flush that calls mark after stop or calls flush(). The objects are then queued for the
		// next pass instead of being flushed recursively.
		Set<Flushable> again = m_Again.get();
		if (again != null) {
			again.addAll(flushables);
			return;
		}
		try {
			do {
				// Each pass starts with a fresh set; objects gathered during a pass become the
				// next pass, and the loop ends when a pass gathers none.
				m_Again.set(Collections.newSetFromMap(new IdentityHashMap<Flushable, Boolean>()));
				if (_DebugEnabled) {
					_Logger.debug("flushing " + flushables.size() + " on " + Thread.currentThread());
				}
				for (Flushable f : flushables) {
					try {
						f.flush();
						if (_TraceEnabled) {
							_Logger.trace("flushed: " + f);
						}
					} catch (Throwable e) {
						_Logger.error("flushing error(continue)：" + f, e);
						// remark uses putIfAbsent with the current time, so an object that is
						// still marked keeps its older mark time.
						remark(f);
					}
				}
				flushables = m_Again.get();
			} while (!flushables.isEmpty());
		} finally {
			// Removed so the next call on this thread starts its own round instead of being queued
			// into a finished one.
			m_Again.remove();
		}
	}

	/** 重新标记，停止后也只放回队列，不会立刻刷写 */
	protected void remark(Flushable flushable) {
		synchronized (m_Marks) {
			m_Marks.putIfAbsent(flushable, System.nanoTime());
		}
	}

	@Override
	public void mark(Flushable flushable) {
		if (flushable == null) {
			return;
		}
		synchronized (m_Marks) {
			if (!m_Stop) {
				// putIfAbsent keeps the first mark time, so repeated marks do not push the flush
				// past the period.
				m_Marks.putIfAbsent(flushable, System.nanoTime());
				return;
			}
		}
		// After destroy nothing would flush it later, so it is flushed at once in this thread.
		flushAll(Collections.singleton(flushable));
	}

	@Override
	public void flush(Flushable flushable) {
		// Flushes the object now in the caller's thread without touching marks, and rethrows an
		// IOException unchecked.
		try {
			flushable.flush();
		} catch (IOException e) {
			throw new WrapToDataAccessException("刷写失败：" + flushable, e);
		}
	}

	/** 在调用线程中立刻刷写全部已标记和join的对象 */
	@Override
	public void flush() {
		// The deadline is ignored when all is true, so every mark and every join is taken.
		flushAll(collect(0L, true));
	}

	@Override
	public void join(Flushable flushable) {
		if (flushable == null) {
			return;
		}
		synchronized (m_Marks) {
			m_Joins.add(flushable);
		}
	}

	@Override
	public void unjoin(Flushable flushable) {
		synchronized (m_Marks) {
			m_Joins.remove(flushable);
		}
	}

	@Override
	public void mark(Searchable searchable) {
		throw new UnsupportedException("此功能不支持");
	}

	/** 停止守护线程，然后刷写全部 */
	@Override
	public void destroy() {
		synchronized (m_Marks) {
			m_Stop = true;
			m_Marks.notifyAll();
		}
		// The daemon is let finish its current cycle first, so no flushable is flushed by two
		// threads at once.
		if (Thread.currentThread() != m_Daemon) {
			// The wait is bounded so destroy returns even if a flush hangs; the warning below then
			// reports it.
			try {
				m_Daemon.join(DESTROY_WAIT);
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller and still goes on to flush.
				Thread.currentThread().interrupt();
			}
			if (m_Daemon.isAlive()) {
				_Logger.warn(this + " daemon still flushing after " + DESTROY_WAIT + "ms");
			}
		}
		// Runs in the caller's thread and takes every remaining mark and join, including objects
		// the daemon marked again.
		flush();
	}

	@Override
	public String toString() {
		int marks, joins;
		synchronized (m_Marks) {
			marks = m_Marks.size();
			joins = m_Joins.size();
		}
		// Converts period and interval back to seconds for display.
		return "DelayFlusher{period:" + (m_Period / 1000000000L) + "s,interval:" + (m_Interval / 1000L) + "s,marks:"
				+ marks + ",joins:" + joins + (m_Stop ? ",stop" : "") + "}";
	}
}
