/*
 * Runs tasks one at a time on a single worker thread, each no earlier than a fixed delay after it
 * was submitted. submit appends to a FIFO queue under the queue's monitor and starts the worker on
 * demand. The worker waits on the same monitor, takes the head once it is due, and runs execute
 * outside the lock. It exits after an idle minute. Once stopped, queued tasks run at once and new
 * ones are dropped.
 */
package com.norsato.tern.ext;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsato.tern.exception.AbortException;
import com.norsato.tern.util.DestroyableExt;

/**
 * 延时执行提交的任务
 * <p>
 * 任务按提交顺序，在提交delay秒后由一个守护线程逐个交给execute。工作线程在第一次提交或start时启动，
 * 空闲一段时间后退出，再有任务时重新启动。execute抛出的异常记录日志后继续。
 * <p>
 * 停止后不再接受任务，已排队的任务不再等待延时，立刻逐个执行；此时execute抛出AbortException则放弃剩余的任务。
 *
 * @param <E> 任务
 */
public abstract class DelayRunner<E> implements DestroyableExt {
	protected static final Logger _Logger = LoggerFactory.getLogger(DelayRunner.class);

	/** 工作线程空闲多久后退出（毫秒） */
	static final long IDLE_EXIT = 60000L;
	/** destroy等待工作线程结束的最长时间（毫秒） */
	static final long DESTROY_WAIT = 30000L;

	static final class Item<E> {
		final E task;
		/**
		 * Records whether the task is also in m_Uniques, so it is removed from there when the
		 * worker takes it.
		 */
		final boolean unique;
		/** System.nanoTime到期时间 */
		final long due;

		Item(E task, boolean unique, long due) {
			this.task = task;
			this.unique = unique;
			this.due = due;
		}
	}

	protected final String m_Name;
	protected final long m_Delay;
	/** 排队的任务，也是工作线程等待用的锁 */
	private final ArrayDeque<Item<E>> m_Queue = new ArrayDeque<Item<E>>();
	/** 以unique提交且还在排队的任务 */
	private final Set<E> m_Uniques = new HashSet<E>();
	private Thread m_Worker;
	private volatile boolean m_Stop;
	/**
	 * Count of tasks handed to execute, guarded by the queue lock and read by toString.
	 */
	private long m_Executed;

	/**
	 * @param name 名称，也是工作线程的名称
	 * @param delaySeconds 提交后延迟执行的秒数
	 */
	public DelayRunner(String name, int delaySeconds) {
		m_Name = name;
		// Negative delays become zero; for example, 5 seconds gives 5000000000 ns.
		m_Delay = Math.max(delaySeconds, 0) * 1000000000L;
	}

	/**
	 * 执行一个任务
	 */
	protected abstract void execute(E task) throws Exception;

	/** 提交任务 */
	public void submit(E task) {
		submit(task, false);
	}

	/**
	 * 提交任务
	 * 
	 * @param unique 为true时，已有相等（equals）的任务在排队则忽略
	 */
	public void submit(E task, boolean unique) {
		synchronized (m_Queue) {
			if (m_Stop) {
				_Logger.warn(this + " stopped, task dropped: " + task);
				return;
			}
			// Set.add returns false when an equal task is already waiting, so the duplicate is
			// dropped; the entry leaves the set when the worker takes the task.
			if (unique && !m_Uniques.add(task)) {
				return;
			}
			// Every item gets the same delay, so due times rise in queue order.
			m_Queue.addLast(new Item<E>(task, unique, System.nanoTime() + m_Delay));
			if (m_Worker == null) {
				startWorker();
			} else if (m_Queue.size() == 1) {
				// Notifies only when the queue was empty, because a worker facing a non-empty
				// queue is already timing the head, and a later task cannot be due sooner.
				m_Queue.notifyAll(); // the worker waits on an empty queue
			}
		}
	}

	/** 启动工作线程，已启动的忽略 */
	public void start() {
		synchronized (m_Queue) {
			if (!m_Stop && m_Worker == null) {
				startWorker();
			}
		}
	}

	private void startWorker() {
		Thread t = new Thread(this::work, m_Name);
		t.setDaemon(true);
		// Set under the queue lock before start, so a concurrent submit sees a worker and does not
		// start a second one.
		m_Worker = t;
		t.start();
	}

	private void work() {
		for (;;) {
			Item<E> item = null;
			synchronized (m_Queue) {
				boolean idle = false;
				while (item == null) {
					Item<E> head = m_Queue.peekFirst();
					if (head == null) {
						// idle becomes true only after a full IDLE_EXIT wait finds the queue still
						// empty; the worker then exits, or exits at once when stopped. Clearing
						// m_Worker lets the next submit start a new thread.
						if (m_Stop || idle) {
							m_Worker = null;
							m_Queue.notifyAll();
							return;
						}
						long t0 = System.nanoTime();
						waitQueue(IDLE_EXIT);
						// Example: a 60000 ms wait that ends with the queue still empty after at
						// least 60 s marks the worker idle, while an early wake-up or an interrupt
						// leaves idle false and it waits again.
						idle = m_Queue.isEmpty() && System.nanoTime() - t0 >= IDLE_EXIT * 1000000L;
					} else {
						long wait = head.due - System.nanoTime();
						// When stopped, the head is taken without waiting for its due time.
						if (wait <= 0 || m_Stop) {
							// Tasks are queued in submit order with one delay, so the head is
							// always the first due.
							item = m_Queue.pollFirst();
							if (item.unique) {
								m_Uniques.remove(item.task);
							}
						} else {
							// Adds one millisecond so a sub-millisecond wait never becomes
							// wait(0), which would block until notified; for example, 500000 ns
							// waits 1 ms.
							waitQueue(wait / 1000000L + 1);
						}
					}
				}
			}
			try {
				execute(item.task);
			} catch (AbortException e) {
				// Only after stop does an AbortException discard the rest of the queue; before
				// stop it is logged like any other failure.
				if (m_Stop) {
					int dropped;
					synchronized (m_Queue) {
						dropped = m_Queue.size();
						m_Queue.clear();
						m_Uniques.clear();
					}
					_Logger.info(this + " aborted, " + dropped + " tasks dropped: " + e.getMessage());
				} else {
					_Logger.error(m_Name + " execute fail: " + item.task, e);
				}
			} catch (Throwable e) {
				_Logger.error(m_Name + " execute fail: " + item.task, e);
			}
			synchronized (m_Queue) {
				m_Executed++;
			}
		}
	}

	/**
	 * Callers must hold the m_Queue lock, as Object.wait requires.
	 */
	private void waitQueue(long ms) {
		try {
			m_Queue.wait(ms);
		} catch (InterruptedException e) {
			// Only destroySignal/destroy stop the worker; an interrupt just ends this wait.
		}
	}

	/** 是否已经停止 */
	protected boolean isStop() {
		return m_Stop;
	}

	/**
	 * 发出停止信号，不等待
	 * 
	 * @return 工作线程是否已经结束
	 */
	@Override
	public boolean destroySignal() {
		synchronized (m_Queue) {
			m_Stop = true;
			m_Queue.notifyAll();
			// True when no worker thread exists, so nothing is left to run.
			return m_Worker == null;
		}
	}

	/** 停止并等待工作线程执行完或放弃已排队的任务 */
	@Override
	public void destroy() {
		destroySignal();
		Thread w;
		synchronized (m_Queue) {
			w = m_Worker;
		}
		// Without a worker there is nothing to wait for, and a worker that calls destroy from
		// execute would otherwise block on itself for the whole timeout.
		if (w == null || w == Thread.currentThread()) {
			return;
		}
		try {
			// The join is bounded so destroy returns even if execute hangs; the warning below
			// reports a worker still alive.
			w.join(DESTROY_WAIT);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (w.isAlive()) {
			_Logger.warn(this + " still running after " + DESTROY_WAIT + "ms");
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		synchronized (m_Queue) {
			sb.append("DelayRunner{name:").append(m_Name);
			sb.append(",delay:").append(m_Delay / 1000000000L).append("s");
			sb.append(",queue:").append(m_Queue.size());
			sb.append(",executed:").append(m_Executed);
			sb.append(",running:").append(m_Worker != null);
			if (m_Stop) {
				sb.append(",stop");
			}
			sb.append("}");
		}
		return sb.toString();
	}
}
