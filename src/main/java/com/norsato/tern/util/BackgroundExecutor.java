package com.norsato.tern.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台线程执行的定时任务执行器，线程都是守护线程
 */
public class BackgroundExecutor implements TaskExecutor {
	static final Logger _Logger = LoggerFactory.getLogger(BackgroundExecutor.class);

	protected final ScheduledThreadPoolExecutor m_Executor;
	protected final AtomicInteger m_Threads = new AtomicInteger();
	protected volatile String m_Name = "background";

	/**
	 * @param coreThreads 线程数
	 * @param maxThreads 最多线程数，定时线程池的线程数固定为coreThreads，此值不起作用
	 */
	public BackgroundExecutor(int coreThreads, int maxThreads) {
		this(coreThreads, maxThreads, 60);
	}

	/**
	 * @param coreThreads 线程数
	 * @param maxThreads 最多线程数，定时线程池的线程数固定为coreThreads，此值不起作用
	 * @param keepAliveSeconds 空闲线程保留的秒数
	 */
	public BackgroundExecutor(int coreThreads, int maxThreads, int keepAliveSeconds) {
		m_Executor = new ScheduledThreadPoolExecutor(Math.max(coreThreads, 1), r -> {
			// The name is read when a thread is created, so setName only affects threads created
			// later.
			Thread t = new Thread(r, m_Name + "-" + m_Threads.incrementAndGet());
			t.setDaemon(true);
			return t;
		});
		// Cancelled tasks leave the queue at once, so the task count in toString omits them.
		m_Executor.setRemoveOnCancelPolicy(true);
		// Keep-alive must be positive when core threads may time out, so it is at least 1 second.
		m_Executor.setKeepAliveTime(Math.max(keepAliveSeconds, 1), TimeUnit.SECONDS);
		// Idle threads end after the keep-alive; the pool keeps one while tasks are queued.
		m_Executor.allowCoreThreadTimeOut(true);
	}

	/** 线程名的前缀 */
	public void setName(String name) {
		m_Name = name;
	}

	@Override
	public Task execute(final Runnable worker, int options, long delayMs, long periodMs) {
		// A periodic task that throws would be suppressed for good by the pool, so errors are
		// logged and the schedule goes on.
		Runnable r = () -> {
			try {
				worker.run();
			} catch (Throwable e) {
				_Logger.error(m_Name + " task fail: " + worker, e);
			}
		};
		if (delayMs < 0) {
			delayMs = 0;
		}
		ScheduledFuture<?> f;
		// A zero or negative period means a single run.
		if (periodMs > 0) {
			// Runs never overlap; a run longer than the period delays the next one.
			f = m_Executor.scheduleAtFixedRate(r, delayMs, periodMs, TimeUnit.MILLISECONDS);
		} else {
			f = m_Executor.schedule(r, delayMs, TimeUnit.MILLISECONDS);
		}
		return new FutureTask(f);
	}

	static class FutureTask implements Task {
		final ScheduledFuture<?> m_Future;

		FutureTask(ScheduledFuture<?> future) {
			m_Future = future;
		}

		@Override
		public void cancel() {
			// A run in progress finishes; it is not interrupted.
			m_Future.cancel(false);
		}

		@Override
		public boolean isFinish() {
			// Errors are caught, so a periodic task is done only after cancel.
			return m_Future.isDone();
		}
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("{name:").append(m_Name);
		sb.append(",threads:").append(m_Executor.getPoolSize());
		sb.append(",active:").append(m_Executor.getActiveCount());
		sb.append(",tasks:").append(m_Executor.getQueue().size());
		sb.append("}");
		return sb.toString();
	}
}
