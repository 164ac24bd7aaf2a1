package com.norsato.tern.util;

import com.norsato.tern.exception.OverquotaException;

import java.util.IdentityHashMap;

/**
 * 配额（流控）：限制每个受控对象的并发使用数。
 * <p>
 * A caller takes a use with {@link #use} before the work starts and gives it back with
 * {@link #refund} in a finally block.
 */
public interface Quotas {

	/**
	 * 受配额控制的对象（标记接口）。
	 */
	interface Governable {
	}

	/**
	 * 不限制的配额。
	 */
	Quotas _NoLimit = new Quotas() {
		@Override
		public int getQuota(Governable g, int concurrent) {
			return Integer.MAX_VALUE;
		}

		@Override
		public void use(Governable g, int n) {
		}

		@Override
		public void refund(Governable g) {
		}

		@Override
		public String toString() {
			return "NoLimit";
		}
	};

	/**
	 * @param g          受控对象
	 * @param concurrent 调用方所见的当前并发数
	 * @return 允许的并发数，concurrent达到此值即为超额
	 */
	int getQuota(Governable g, int concurrent);

	/**
	 * 占用一个配额，在工作开始前调用。
	 *
	 * @param g 受控对象
	 * @param n 调用方所见的当前并发数（仅用于提示）
	 * @throws OverquotaException 超额时
	 */
	void use(Governable g, int n) throws OverquotaException;

	/**
	 * 释放一个由use占用的配额。
	 */
	void refund(Governable g);

	/**
	 * 每个受控对象最多max个并发使用。
	 * <p>
	 * Uses are counted here, per object identity, so one instance can be shared by many
	 * objects. The n passed to use() is not counted; only the uses taken and not yet refunded
	 * are.
	 */
	static class SimpleQuotas implements Quotas {
		final int m_Max;
		/** Uses in progress per object; an entry goes away when its count drops to 0. */
		final IdentityHashMap<Governable, int[]> m_InUse = new IdentityHashMap<Governable, int[]>();

		public SimpleQuotas(int max) {
			m_Max = max;
		}

		@Override
		public int getQuota(Governable g, int concurrent) {
			return m_Max;
		}

		@Override
		public void use(Governable g, int n) throws OverquotaException {
			int used;
			// The count is read and raised under one lock, so two callers cannot both take the
			// last free use. A max <= 0 refuses every use.
			synchronized (m_InUse) {
				int[] c = m_InUse.get(g);
				used = c == null ? 0 : c[0];
				if (used < m_Max) {
					if (c == null) {
						m_InUse.put(g, new int[] { 1 });
					} else {
						c[0]++;
					}
					return;
				}
			}
			// The exception is built outside the lock. used is the count that was seen at the
			// moment of refusal.
			throw new OverquotaException("超过配额{max:" + m_Max + ",used:" + used + "}：" + g);
		}

		@Override
		public void refund(Governable g) {
			synchronized (m_InUse) {
				int[] c = m_InUse.get(g);
				// A refund with no matching use is ignored, so the count never goes below 0.
				if (c == null) {
					return;
				}
				if (--c[0] <= 0) {
					m_InUse.remove(g);
				}
			}
		}

		@Override
		public String toString() {
			int objects;
			synchronized (m_InUse) {
				objects = m_InUse.size();
			}
			// busy counts objects that hold at least one use, not the total number of uses.
			return "{max:" + m_Max + ",busy:" + objects + "}";
		}
	}

}
