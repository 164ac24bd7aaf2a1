/*
 * Runs one daemon thread that waits up to PERIOD between passes, or wakes early when gc() posts a
 * request. Each pass may call System.gc(), maps the current Memory level to a policy and calls
 * onGcCleanup on each registered object still reachable. All mutable static state is guarded by
 * _Lock. _Lock is also the monitor the daemon waits on, and it notifies on it after each pass by
 * bumping _Passes. isCriticalSuspend chains gc() and waitFor() so a caller can re-check memory
 * after a pass.
 */
package com.norsato.tern.util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsato.tern.exception.AbortException;
import com.norsato.tern.sys.Memory;
import com.norsato.tern.sys.VmStat;

/**
 * 按内存状态周期地回调GcCleanable
 * <p>
 * 守护线程每个周期按当前内存状态调用一次onGcCleanup：内存正常时为POLICY_IDEL，不足时为POLICY_LOW，
 * 严重不足时为POLICY_CRITICAL。注册的对象只以弱引用保存，不需要注销。
 */
public final class GcCleaner {
	static final Logger _Logger = LoggerFactory.getLogger(GcCleaner.class);

	/** 周期清理的间隔（毫秒） */
	static final long PERIOD = 10000L;
	/** 两次请求GC的最小间隔（毫秒） */
	static final long GC_INTERVAL = 5000L;
	/** 内存不足时先System.gc()确认的最小间隔（毫秒） */
	static final long CONFIRM_INTERVAL = 60000L;
	/** isCriticalSuspend等待清理完成的最长时间（毫秒） */
	static final long SUSPEND_WAIT = 3000L;

	/**
	 * Guards the registry, request flag, timestamps and pass counter, and is the monitor shared by
	 * gc(), waitFor and the daemon.
	 */
	private static final Object _Lock = new Object();
	private static final List<WeakReference<GcCleanable>> _Cleanables = new ArrayList<WeakReference<GcCleanable>>();
	/** 有待处理的GC请求 */
	private static boolean _GcRequest;
	/**
	 * A nanoTime reading of 0 is stored as 1, so 0 can keep meaning no earlier request.
	 */
	private static long _LastGc;
	private static long _LastConfirm;
	/** 已完成的清理次数，waitFor据此判断一次清理已结束 */
	private static long _Passes;
	private static final Thread _Daemon;

	static {
		// Started during class initialization, so the first use of any GcCleaner member starts it.
		_Daemon = new Thread(GcCleaner::run, "GcCleaner");
		_Daemon.setDaemon(true);
		_Daemon.start();
	}

	private GcCleaner() {
	}

	/** 注册，重复注册的忽略 */
	public static void register(GcCleanable cleanable) {
		if (cleanable == null) {
			return;
		}
		synchronized (_Lock) {
			// The scan also drops entries whose objects have been collected.
			for (Iterator<WeakReference<GcCleanable>> it = _Cleanables.iterator(); it.hasNext();) {
				GcCleanable c = it.next().get();
				// Duplicates are decided by identity, not equals.
				if (c == cleanable) {
					return;
				}
				if (c == null) {
					it.remove();
				}
			}
			_Cleanables.add(new WeakReference<GcCleanable>(cleanable));
		}
	}

	/** 注销，未注册的忽略 */
	public static void unregister(GcCleanable cleanable) {
		synchronized (_Lock) {
			for (Iterator<WeakReference<GcCleanable>> it = _Cleanables.iterator(); it.hasNext();) {
				GcCleanable c = it.next().get();
				if (c == cleanable || c == null) {
					it.remove();
				}
			}
		}
	}

	/**
	 * 请求立刻执行System.gc()和一次清理，由守护线程异步执行。两次请求至少间隔GC_INTERVAL。
	 * 
	 * @return true已触发，调用者可以稍等后重试；false距上次请求太近，未触发
	 */
	public static boolean gc() {
		synchronized (_Lock) {
			long now = System.nanoTime();
			// Example: a call 3 s after the last accepted one sees 3e9 ns, below 5e9, and returns
			// false without setting the flag.
			if (_LastGc != 0 && now - _LastGc < GC_INTERVAL * 1000000L) {
				return false;
			}
			_LastGc = now == 0 ? 1 : now;
			_GcRequest = true;
			_Lock.notifyAll();
			return true;
		}
	}

	/**
	 * 等待当前或下一次清理结束，最多ms毫秒
	 */
	public static void waitFor(long ms) {
		if (Thread.currentThread() == _Daemon) {
			return; // a callback waiting for its own pass would only time out
		}
		// The deadline is fixed before taking the lock, so time spent blocked on _Lock counts
		// against ms.
		final long end = System.nanoTime() + ms * 1000000L;
		synchronized (_Lock) {
			// Any pass finishing after this point satisfies the wait, including one already
			// running, which is the current case.
			final long target = _Passes + 1;
			while (_Passes < target) {
				// Recomputed after every wakeup, since gc() also notifies; e.g. ms 3000 woken
				// after 1200 ms waits about 1800 more.
				long left = (end - System.nanoTime()) / 1000000L;
				if (left <= 0) {
					return;
				}
				try {
					_Lock.wait(left);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * 内存是否严重不足
	 * 
	 * @param tryGc 为true时，严重不足则先请求GC和清理，等待后再检查一次
	 */
	public static boolean isCriticalSuspend(boolean tryGc) {
		if (getMemory().checkLevel(Memory.MEMORY_LOW)) {
			return false;
		}
		if (!tryGc) {
			return true;
		}
		// If gc() is refused, nothing waits and the re-check below sees memory as it is now.
		if (gc()) {
			waitFor(SUSPEND_WAIT);
		}
		return !getMemory().checkLevel(Memory.MEMORY_LOW);
	}

	/** 当前的内存状态 */
	public static Memory getMemory() {
		return VmStat.getMemory();
	}

	/** 与当前内存状态对应的GcCleanable.POLICY_* */
	public static int getPolicy() {
		return toPolicy(getMemory());
	}

	/**
	 * Any level other than MEMORY_CRITICAL or MEMORY_LOW maps to POLICY_IDEL.
	 */
	static int toPolicy(Memory m) {
		switch (m.getLevel()) {
		case Memory.MEMORY_CRITICAL:
			return GcCleanable.POLICY_CRITICAL;
		case Memory.MEMORY_LOW:
			return GcCleanable.POLICY_LOW;
		default:
			return GcCleanable.POLICY_IDEL;
		}
	}

	private static void run() {
		for (;;) {
			boolean gc;
			synchronized (_Lock) {
				// A request posted while the previous pass ran skips the wait, so it is not lost.
				if (!_GcRequest) {
					try {
						_Lock.wait(PERIOD);
					} catch (InterruptedException e) {
						// Nothing else owns this thread; keep going.
					}
				}
				gc = _GcRequest;
				// Read and cleared under the lock, so a request arriving during the pass below is
				// kept for the next loop.
				_GcRequest = false;
			}
			// GC and callbacks run outside _Lock, so register, gc() and waitFor are not blocked by
			// a slow onGcCleanup.
			try {
				if (gc) {
					System.gc();
				}
				Memory m = getMemory();
				if (!gc && !m.checkLevel(Memory.MEMORY_NORMAL) && isConfirmDue()) {
					// Used heap includes garbage not yet collected; after a burst an idle JVM would
					// otherwise look short of memory on every pass.
					System.gc();
					m = getMemory();
				}
				cleanup(toPolicy(m));
			} catch (Throwable e) {
				// Catching Throwable keeps the daemon loop alive after any failure.
				_Logger.error("GcCleaner fail", e);
			} finally {
				synchronized (_Lock) {
					// Counted even after a failure, so waitFor callers are released on every pass.
					_Passes++;
					_Lock.notifyAll();
				}
			}
		}
	}

	private static boolean isConfirmDue() {
		synchronized (_Lock) {
			long now = System.nanoTime();
			if (_LastConfirm != 0 && now - _LastConfirm < CONFIRM_INTERVAL * 1000000L) {
				return false;
			}
			_LastConfirm = now == 0 ? 1 : now;
			return true;
		}
	}

	/** 对每个已注册的对象调用一次onGcCleanup */
	static void cleanup(int policy) {
		List<GcCleanable> list;
		synchronized (_Lock) {
			// Strong references are copied out under the lock, so objects cannot vanish mid-pass
			// and callbacks may register or unregister without deadlock.
			list = new ArrayList<GcCleanable>(_Cleanables.size());
			for (Iterator<WeakReference<GcCleanable>> it = _Cleanables.iterator(); it.hasNext();) {
				GcCleanable c = it.next().get();
				if (c == null) {
					it.remove();
				} else {
					list.add(c);
				}
			}
		}
		if (policy != GcCleanable.POLICY_IDEL) {
			_Logger.info("GcCleaner policy " + policy + " on " + list.size() + " objects, " + getMemory());
		}
		for (int i = 0; i < list.size(); i++) {
			GcCleanable c = list.get(i);
			try {
				c.onGcCleanup(policy);
			} catch (AbortException e) {
				// An abort means the rest of this pass should not run.
				_Logger.warn("GcCleaner pass aborted by " + c, e);
				break;
			} catch (Throwable e) {
				// Any other failure is logged and the loop moves on to the next object.
				_Logger.error("onGcCleanup fail: " + c, e);
			}
		}
	}
}
