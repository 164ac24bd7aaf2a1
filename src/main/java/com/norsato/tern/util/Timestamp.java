/*
 * Hands out strictly increasing ids from the clock, one cached instance per policy value. The last
 * value lives in an AtomicLong updated by compare-and-set, so concurrent callers never get the
 * same value.
 */
package com.norsato.tern.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 基于时钟的递增序号
 * <p>
 * next生成的long从高到低为：毫秒时间（左移12位后加上同一毫秒内的序号），再左移8位，低8位是serverId。
 * 同一毫秒内超过4096个时借用后面的毫秒，所以结果总是严格递增。
 */
public class Timestamp {
	public static final int POLICY_DEFAULT = 0;
	/** 同一毫秒内序号的位数 */
	static final int SEQUENCE_BITS = 12;
	static final int SERVER_BITS = 8;

	private static final ConcurrentHashMap<Integer, Timestamp> _Instances = new ConcurrentHashMap<Integer, Timestamp>();

	protected final int m_Policy;
	/** 上一次生成的值，不含serverId */
	protected final AtomicLong m_Last = new AtomicLong();

	protected Timestamp(int policy) {
		m_Policy = policy;
	}

	/** 该策略共享的实例 */
	public static Timestamp getInstance(int policy) {
		return _Instances.computeIfAbsent(policy, Timestamp::new);
	}

	/**
	 * @param serverId 服务器ID，只用低8位
	 * @return 唯一且递增的值
	 */
	public long next(int serverId) {
		final long now = System.currentTimeMillis() << SEQUENCE_BITS;
		for (;;) {
			long last = m_Last.get();
			// If the clock has not passed the last value, one is added instead: two calls in the
			// same ms T give T<<12 and (T<<12)+1; a failed CAS means another thread won, so the
			// loop reads again.
			long v = now > last ? now : last + 1;
			if (m_Last.compareAndSet(last, v)) {
				return (v << SERVER_BITS) | (serverId & 0xff);
			}
		}
	}

	@Override
	public String toString() {
		long last = m_Last.get();
		return "{policy:" + m_Policy + ",time:" + (last >>> SEQUENCE_BITS) + ",seq:"
				+ (last & ((1 << SEQUENCE_BITS) - 1)) + "}";
	}
}
