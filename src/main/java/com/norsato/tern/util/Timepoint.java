/*
 * Maps epoch milliseconds to numbered intervals of a fixed number of seconds and back. One
 * instance per unit is cached and shared; its only state is the unit.
 */
package com.norsato.tern.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 时间点：从1970-01-01 UTC起经过的时间单元数
 * <p>
 * 时间点会被保存，计算方法不能改变。
 */
public class Timepoint {
	private static final ConcurrentHashMap<Integer, Timepoint> _Instances = new ConcurrentHashMap<Integer, Timepoint>();

	protected final int m_Unit;
	protected final long m_UnitMills;

	protected Timepoint(int unitSeconds) {
		if (unitSeconds < 1) {
			throw new IllegalArgumentException("unit must be at least 1 second: " + unitSeconds);
		}
		m_Unit = unitSeconds;
		m_UnitMills = unitSeconds * 1000L;
	}

	/**
	 * @param unitSeconds 每个时间点的秒数
	 * @return 该单元共享的实例
	 */
	public static Timepoint getInstance(int unitSeconds) {
		// A unit below 1 makes the constructor throw out of computeIfAbsent, and nothing is
		// cached.
		return _Instances.computeIfAbsent(unitSeconds, Timepoint::new);
	}

	/** 每个时间点的秒数 */
	public int getUnit() {
		return m_Unit;
	}

	/** 当前的时间点 */
	public int getTimepoint() {
		return getTimepoint(System.currentTimeMillis());
	}

	/** 毫秒时间所在的时间点 */
	public int getTimepoint(long ms) {
		// Floor division keeps times before 1970 in negative points: with a 60 s unit, -1 ms gives
		// -1 and 119999 ms gives 1.
		return (int) Math.floorDiv(ms, m_UnitMills);
	}

	/** 时间点开始的毫秒时间 */
	public long getTime(int timepoint) {
		return timepoint * m_UnitMills;
	}

	@Override
	public String toString() {
		return "{unit:" + m_Unit + "s,timepoint:" + getTimepoint() + "}";
	}
}
