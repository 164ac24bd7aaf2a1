package com.norsato.tern.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 粗粒度的时钟，计数从进程启动以来经过的周期数，起点为ORIGIN
 * <p>
 * 所有实例从同一时刻开始计数，计数总是非负的。Because counting starts at ORIGIN, a stamp of 0
 * (as Cache.expire sets) lies ORIGIN periods (194 days at 1 s) before the process started.
 */
public class ClockTick {
	private static final long _Start = System.nanoTime();
	/** 进程启动时的计数 */
	public static final int ORIGIN = 1 << 24;
	private static final ConcurrentHashMap<Double, ClockTick> _Instances = new ConcurrentHashMap<Double, ClockTick>();

	protected final double m_Period;
	protected final long m_PeriodNanos;
	protected final int m_PeriodMills;

	protected ClockTick(double periodSeconds) {
		m_PeriodNanos = Math.round(periodSeconds * 1e9);
		if (m_PeriodNanos < 1000000L) {
			throw new IllegalArgumentException("period must be at least 1 ms: " + periodSeconds);
		}
		m_Period = periodSeconds;
		m_PeriodMills = (int) Math.round(periodSeconds * 1000);
	}

	/**
	 * @param periodSeconds 周期（秒），例如1、10、0.1
	 * @return 该周期共享的实例
	 */
	public static ClockTick getInstance(double periodSeconds) {
		// Instances are keyed by the exact double, so 0.1 and 0.10000001 get separate instances.
		// An invalid period throws and stores nothing.
		return _Instances.computeIfAbsent(periodSeconds, ClockTick::new);
	}

	/** ORIGIN加上从启动以来经过的整周期数 */
	public int getTicker() {
		// For example, a 10 s period 25 s after start gives ORIGIN + 2.
		long t = (System.nanoTime() - _Start) / m_PeriodNanos + ORIGIN;
		// Saturates at Integer.MAX_VALUE, about 24.7 days after start at a 1 ms period.
		return t > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) t;
	}

	/** 周期（秒） */
	public double getPeriod() {
		return m_Period;
	}

	/** 周期（毫秒） */
	public int getPeriodMills() {
		return m_PeriodMills;
	}

	@Override
	public String toString() {
		return "{period:" + m_Period + "s,ticker:" + getTicker() + "}";
	}
}
