/*
 * Hands out resources from a fixed array by smooth weighted round robin, all under one lock. It
 * skips elements that are over their concurrency limit or quota, or still inside a failure window,
 * and falls back to backup elements only when no regular element qualifies. Each get should be
 * paired with a free of the same resource object and an outcome state; free lowers the element's
 * effective weight or marks it failed, and later passes through get raise the effective weight
 * back by one per pass. The optional Quotas is checked during selection, charged in use and
 * refunded in free. Call create or the varargs constructor before get, free, size or get(index).
 */
package com.norsato.tern.util;

import com.norsato.tern.array.Listable;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.FailException;
import com.norsato.tern.exception.OverloadException;
import com.norsato.tern.exception.OverquotaException;

import java.io.IOException;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * 数组平衡<br />
 * <p>
 * 支持：<br />
 * <li>权重负载。
 * <li>失效轮转。如果失败次数达到上限并还未到恢复时限，则不再向该资源分发请求，转向其它资源；若全部失效则抛出FailException。 <br />
 * <li>超载轮转。可限相对应的资源的并发度，如果超过并发数则不再向该资源分发请求；若全部超载则抛出OverloadException。
 * <li>备份机制。标记为备份的资源，只有在非备份资源都不可用后才启用。 <br />
 * <p>
 * 失效控制规则：<br />
 * <li>如果累计到MaxFails次失败，则判定失效，在FailTimeout时间段内不再分发请求。
 * <li>如果 FailTimeout 超过时限，则恢复使用。
 * <br />
 * <p>
 * example:<br />
 * <code>
 *  ArrayBalance<String> balnce = new ArrayBalance<String>(
 * element("A", 10).setFailTimeout(10), element("B", 20)
 * .setFailTimeout(30), element("C", 21), element("D", 49),
 * element("E", 60), element("F", 100).setMaxConcurrent(2),
 * element("BAK", ArrayBalance.WEIGHT_BACKUP));<br />
 * 放归时各状态的降级处理：<br />
 * 1，异常：有效权重置零，并扣减临时权重;<br />
 * 2，忙：有效权重置零;<br />
 * 3，超时：有效权重减半;<br />
 * 4，不可用：判定失效，直到FailTimeout后恢复;
 * <br />
 * 如果出现连续故障，则对于故障元素：<br />
 * 每次故障有效权重减 weight / maxFails，最低为0。<br />
 * </p>
 * </p>
 */
public class ArrayBalance<E> implements Listable<E> {
	/**
	 * Per-resource configuration and runtime counters; the volatile fields can be read without the
	 * balancer lock, but the balancer changes them only while holding it.
	 */
	public static class Element implements Quotas.Governable {
		/** 次数 */
		volatile int times;

		/** 资源 */
		final Object resource;

		/** 权重 */
		final int weight;

		/** 最大并发请求数，<=0不限制 */
		int maxConcurrent;

		/** 最大失败数，当到达该值后将不再分发请求 */
		int maxFails;

		/** 失败时长，超过该时长则允许再分发请求，默认60秒 */
		int failTimeout;

		/** 临时权重 */
		int currentWeight;

		/** 有效权重 */
		volatile int effectiveWeight;

		/** 累积失败 */
		volatile int failTotal;

		/** 已出租，指的是当前此资源有多少个请求访问 */
		volatile int concurrent;

		/** 本次失败时间戳 */
		volatile long failLast;

		/** 失败计数 */
		volatile int fails;

		public Element(Object resource, int weight) {
			this.resource = resource;
			this.weight = weight;
			// A non-positive weight, such as WEIGHT_BACKUP, still starts with effective weight 1,
			// so a backup can be picked once its turn comes.
			this.effectiveWeight = weight > 0 ? weight : 1;
			this.maxFails = 1;
			// The defaults mean one failure is enough to suspend the element for 60000 ms.
			this.failTimeout = 1 * 60 * 1000; // 1 min
		}

		public Element setMaxFails(int maxFails) {
			this.maxFails = maxFails;
			return this;
		}

		public Element setFailTimeout(int failTimeout) {
			this.failTimeout = failTimeout;
			return this;
		}

		public Element setMaxConcurrent(int maxConcurrent) {
			this.maxConcurrent = maxConcurrent;
			return this;
		}

		<E> E use() {
			// Counts the lease; free decrements concurrent, so every use needs a matching free or
			// the element stays closer to its maxConcurrent limit.
			concurrent++;
			times++;
			return (E) resource;
		}

		/**
		 * @param flag 放归状态<br />
		 * STATE_OK : 0<br />
		 * STATE_FAIL : 1<br />
		 * STATE_TIMEOUT : 2<br />
		 * STATE_BUSY : 3<br />
		 * STATE_EXCEPTION : 4<br />
		 * STATE_UNAVAILABLE : 5<br />
		 */
		void free(int flag) {
			concurrent--;

			// A success restores full effective weight and clears any failure window.
			if (STATE_OK == flag) {
				reset();
				return;
			}
			if (STATE_FAIL == flag) {
				fails++;
				failTotal++;
				failLast = System.currentTimeMillis();
				if (maxFails > 0 && weight > 0) {
					// Example: weight 20 with maxFails 4 loses 5 per failure and reaches 0 after
					// four failures; with the default maxFails 1 a single failure drops it to 0.
					effectiveWeight -= weight / maxFails;
				} else {
					effectiveWeight--;
				}
				if (effectiveWeight < 0) {
					effectiveWeight = 0;
				}
				_Logger.warn("failed " + this);
				return;
			}
			if (STATE_UNAVAILABLE == flag) {
				// The marker value makes isFailDuring treat the element as failed whatever
				// maxFails is, until failTimeout has passed since failLast.
				fails = UNAVAILABLE_FAILS;
				failTotal++;
				failLast = System.currentTimeMillis();
				if (maxFails > 0 && weight > 0) {
					effectiveWeight -= weight / maxFails;
				} else {
					effectiveWeight--;
				}
				if (effectiveWeight < 0) {
					effectiveWeight = 0;
				}
				_Logger.warn("unavailable " + this);
				return;
			}
			if (STATE_EXCEPTION == flag) {
				if (effectiveWeight > 0) {
					// Also pushes the element back in the round-robin order by its effective
					// weight, so it is not picked again right away.
					currentWeight -= effectiveWeight;
				} else if (currentWeight > 0) {
					currentWeight = WEIGHT_EXCEPTION;
				}
				if (effectiveWeight > 0) {
					effectiveWeight = WEIGHT_EXCEPTION;
				}
				_Logger.warn("abnormal " + this);
				return;
			}
			if (STATE_BUSY == flag) {
				if (effectiveWeight > 0) {
					effectiveWeight = WEIGHT_BUSY;
				}
				_Logger.warn("busy " + this);
				return;
			}
			// timeout
			int impairW = effectiveWeight / 2;
			if (impairW > 0) {
				effectiveWeight = impairW;
			}
			_Logger.warn("timeout " + this);
		}

		/** 是否在失败期间 */
		boolean isFailDuring() {
			// Below the limit, or with no limit set, the element is never suspended.
			if (UNAVAILABLE_FAILS != fails && (maxFails <= 0 || fails < maxFails)) {
				return false;
			}

			long now = TimeUtil.currentTimeMillis();
			if (now > failLast + failTimeout) {
				// Expiry only clears the failure count; effective weight is not restored here,
				// only by the per-pass increments in get or by an OK free.
				fails = 0;
				_Logger.info("regain(expire) " + this);
				return false;
			}
			return true;
		}

		boolean isOverload() {
			if (maxConcurrent > 0 && this.concurrent >= maxConcurrent) {
				return true;
			}
			return false;
		}

		boolean isBackup() {
			if (WEIGHT_BACKUP == weight) {
				return true;
			}
			return false;
		}

		void reset() {
			fails = 0;
			failLast = 0;
			effectiveWeight = weight > 0 ? weight : 1;
		}

		/** 失败次数已达上限时清除失败状态 */
		void resetAtFail() {
			// Used after a FailException, so the next call retries the element instead of waiting
			// out the rest of failTimeout.
			if ((fails > 0) && (fails >= maxFails)) {
				fails = 0;
				failLast = 0;
			}
		}

		public int getTimes() {
			return times;
		}

		public <E> E getResource() {
			return (E) resource;
		}

		public int getWeight() {
			return weight;
		}

		public int getMaxConcurrent() {
			return maxConcurrent;
		}

		public int getMaxFails() {
			return maxFails;
		}

		public int getFailTimeout() {
			return failTimeout;
		}

		public int getCurrentWeight() {
			return currentWeight;
		}

		public int getEffectiveWeight() {
			return effectiveWeight;
		}

		public int getFailTotal() {
			return failTotal;
		}

		public int getConcurrent() {
			return concurrent;
		}

		public int getFails() {
			return fails;
		}

		public String toString() {
			return toString(new StringBuilder()).toString();
		}

		/**
		 * Copies configuration only; the copy starts with fresh counters and full effective
		 * weight.
		 */
		public Element clone() {
			Element copy = new Element(resource, weight);
			copy.failTimeout = failTimeout;
			copy.maxConcurrent = maxConcurrent;
			copy.maxFails = maxFails;
			return copy;
		}

		public StringBuilder toString(StringBuilder sb) {
			sb.append("{ts:").append(times).append(",c:").append(concurrent).append(",max-c:").append(maxConcurrent).append(",w:").append(weight).append(",c-w:")
					.append(currentWeight).append(",e-w:").append(effectiveWeight).append(",f:").append(fails).append(",max-f:").append(maxFails).append(",t-f:")
					.append(failTotal).append(",f-to:").append(failTimeout).append(",res:").append(resource).append("}");
			return sb;
		}
	}

	protected static final Logger _Logger = LoggerFactory.getLogger(ArrayBalance.class);
	public static final int STATE_OK = 0;

	public static final int STATE_FAIL = 1;
	public static final int STATE_TIMEOUT = 2;
	public static final int STATE_BUSY = 3;

	public static final int STATE_EXCEPTION = 4;
	public static final int STATE_UNAVAILABLE = 5;

	/** 备份权重 */
	public static final int WEIGHT_BACKUP = -100;

	/** 忙状态权重 */
	public static final int WEIGHT_BUSY = 0;

	/** 异常时权重 */
	public static final int WEIGHT_EXCEPTION = 0;

	/** 创建带权重的元素 */
	public static <E> Element element(E resource, int weight) {
		return new Element(resource, weight);
	}

	/**
	 * Equal to 2^30 - 1; used only as a marker in fails.
	 */
	public static final int UNAVAILABLE_FAILS = 1024 * 1024 * 1024 - 1;

	protected Element[] m_Elements;
	private final Object m_Lock = new Object();

	protected Quotas m_Quotas;

	public ArrayBalance() {
	}

	public ArrayBalance(Element... elements) {
		this();
		create(elements);
	}

	public void setQuotas(Quotas quotas) {
		m_Quotas = quotas;
	}

	public Quotas getQuotas() {
		return m_Quotas;
	}

	/** 创建轮询列表 */
	public void create(Element... elements) {
		if (elements == null) {
			throw new NullPointerException("elements is null.");
		}
		m_Elements = elements;
	}

	public E get() throws FailException, OverloadException, BusyException {
		return get(null);
	}

	/**
	 * 是否超载<br />
	 */
	private boolean isOverload(Element element) {
		// The quota is consulted only when the element already has leases, so an idle element is
		// never over quota.
		if (element.isOverload()) {
			return true;
		}
		int c = element.concurrent;
		if (c > 0) {
			Quotas quotas = m_Quotas;
			if (quotas != null) {
				int quota = quotas.getQuota(element, c);
				if (c >= quota) {
					_Logger.trace("{超额:{}/{},res:{}}", c, quota, element);
					return true;
				}
			}
		}
		return false;
	}

	private E use(Element element) throws OverquotaException {
		Quotas quotas = m_Quotas;
		if (quotas != null) {
			// The quota is charged with the concurrency count before use increments it.
			quotas.use(element, element.concurrent);
		}
		return element.use();
	}

	/**
	 * 根据权重轮转取出一个资源，该资源可以重复使用<br />
	 * referTo: 参考资源，如果给定，将优先取出此资源，否则根据权重按顺序进行轮询（可能会出现自身切换成自身）<br />
	 */
	public E get(Object referTo) throws FailException, OverloadException, BusyException {
		// With one element, weights and referTo are ignored; a null slot yields null.
		if (1 == m_Elements.length) {
			Element best = m_Elements[0];
			if (best == null) {
				return null;
			}
			synchronized (m_Lock) {
				if (isOverload(best)) {
					throw new OverloadException("过载：" + best.resource);
				} else if (best.isFailDuring()) {
					best.resetAtFail();
					throw new FailException("失败：" + best.resource);
				} else
					return use(best);
			}
		}

		Element best = null;
		// 过载
		int co = 0;

		// 失败
		int cf = 0;

		int total = 0;
		// 是否有备份
		boolean bk = false;
		// 是否于 referTo 相同
		boolean eq = false;

		synchronized (m_Lock) {
			for (int i = 0; i < m_Elements.length; i++) {
				Element e = m_Elements[i];
				if (isOverload(e)) {
					co++;
					if (e.isBackup()) {
						bk = true;
					}
					continue;
				}
				if (e.isFailDuring()) {
					cf++;
					if (e.isBackup()) {
						bk = true;
					}
					continue;
				}

				// A backup, or a zero or negative effective weight, contributes nothing to
				// currentWeight or the total.
				int ew = e.effectiveWeight > 0 && !e.isBackup() ? e.effectiveWeight : WEIGHT_BUSY;
				e.currentWeight += ew;
				total += ew;
				// Recovery after a penalty: one unit per pass back toward the configured weight.
				if (e.effectiveWeight < e.weight) {
					e.effectiveWeight++;
				}

				if (referTo != null && e.resource.equals(referTo)) {
					// Once referTo matches, non-matching elements can no longer displace it; only
					// another match with a higher currentWeight can.
					if (!eq || e.currentWeight > best.currentWeight) {
						best = e;
						eq = true;
					}
				} else if (e.isBackup()) {
					bk = true;
				} else if (best == null || (!eq && e.currentWeight > best.currentWeight)) {
					best = e;
				}
			}

			// Here best is null only if every eligible element is a backup that does not match
			// referTo, so this pass weighs only backups.
			if (best == null && bk) {
				// 若前面没有非备选，则选择备选
				for (int i = m_Elements.length - 1; i >= 0; i--) {
					Element e = m_Elements[i];
					// Already counted in co or cf by the pass above.
					if (isOverload(e) || e.isFailDuring()) {
						continue;
					}

					int ew = e.effectiveWeight > 0 ? e.effectiveWeight : WEIGHT_BUSY;
					e.currentWeight += ew;
					total += ew;
					if (e.effectiveWeight < e.weight) {
						e.effectiveWeight++;
					} else if (e.effectiveWeight == WEIGHT_BUSY) {
						e.effectiveWeight = 1;
					}

					if (best == null || e.currentWeight > best.currentWeight) {
						best = e;
					}
				}
			}

			if (best == null) {
				// An empty array also lands here, because cf 0 equals length 0, and raises
				// FailException.
				if (m_Elements.length == cf) {
					// 全失败
					for (int i = m_Elements.length - 1; i >= 0; i--) {
						Element e = m_Elements[i];
						e.resetAtFail();
					}
					String msg;
					Quotas quotas = m_Quotas;
					if (quotas == null) {
						msg = "全失败{fail:" + cf + ",over:" + co + "}";
					} else {
						msg = "全失败{fail:" + cf + ",over:" + co + ",quotas:" + quotas + "}";
					}
					throw new FailException(msg);
				}

				if (m_Elements.length == co) {
					// 全过载
					String msg;
					Quotas quotas = m_Quotas;
					if (quotas == null) {
						msg = "全过载{fail:" + cf + ",over:" + co + "}";
					} else {
						msg = "全过载{fail:" + cf + ",over:" + co + ",quotas:" + quotas + "}";
					}
					throw new OverloadException(msg);
				}

				// Reached when no element is eligible but the reasons are mixed, some failing and
				// some overloaded.
				String msg;
				Quotas quotas = m_Quotas;
				if (quotas == null) {
					msg = "全忙{fail:" + cf + ",over:" + co + "}";
				} else {
					msg = "全忙{fail:" + cf + ",over:" + co + ",quotas:" + quotas + "}";
				}
				throw new BusyException(msg);
			}
			// Keeps the sum of currentWeight over the eligible elements unchanged, so the rotation
			// repeats.
			best.currentWeight -= total;
			return use(best);
		}
	}

	/**
	 * <p>
	 * 放归资源<br />
	 * flag 放归状态<br />
	 * STATE_OK : 0<br />
	 * STATE_FAIL : 1<br />
	 * STATE_TIMEOUT : 2<br />
	 * STATE_BUSY : 3<br />
	 * STATE_EXCEPTION : 4<br />
	 * STATE_UNAVAILABLE : 5<br />
	 * </p>
	 */
	public void free(E resource, int flag) {
		// A null resource, for example from a get that threw, is ignored.
		if (resource == null) {
			return;
		}

		synchronized (m_Lock) {
			for (int i = m_Elements.length - 1; i >= 0; i--) {
				Element e = m_Elements[i];
				// Matches by reference identity, unlike the equals test on referTo in get; a
				// resource not found is ignored.
				if (e.resource == resource) {
					e.free(flag);
					Quotas quotas = m_Quotas;
					if (quotas != null) {
						// The refund runs after the element has been updated, so the Quotas sees
						// the lowered concurrency.
						quotas.refund(e);
					}
					break;
				}
			}
		}
	}

	/**
	 * 资源数<br />
	 */
	public int size() {
		return m_Elements.length;
	}

	public E get(int index) {
		if (index >= 0 && index < m_Elements.length) {
		} else {
			throw new IndexOutOfBoundsException(index + " over [0~" + m_Elements.length + "]");
		}
		return m_Elements[index].getResource();
	}

	public Element[] cloneElements() {
		// A null or empty array is returned as is, not copied.
		if (m_Elements == null || m_Elements.length == 0) {
			return m_Elements;
		}
		Element[] clone = new Element[m_Elements.length];
		for (int i = 0; i < m_Elements.length; i++) {
			clone[i] = m_Elements[i].clone();
		}
		return clone;
	}

	/**
	 * 资源列表，即本对象自身<br />
	 */
	public Listable<E> getResources() {
		return this;
	}

	public StringBuilder dump(StringBuilder buffer) {
		Quotas quotas = m_Quotas;
		if (quotas != null) {
			buffer.append("quotas:").append(quotas).append(",\n");
		}
		buffer.append('[');
		if (m_Elements != null) {
			for (Element e : m_Elements) {
				if (e != null) {
					// A null slot leaves an empty entry, still followed by the separator.
					e.toString(buffer);
				}
				buffer.append(",\n");
			}
		}
		buffer.append(']');
		return buffer;
	}

	@Override
	public String toString() {
		return dump(new StringBuilder(512)).toString();
	}

	/**
	 * Interactive console driver: o starts ten threads of OK leases, O takes one OK lease, f and b
	 * start threads that return FAIL or BUSY, e followed by a digit returns that many as FAIL, g
	 * follows a referTo chain starting at BAK, d dumps the state, and q quits.
	 */
	public static void main(String[] args) throws IOException {
		final ArrayBalance<String> balnce = new ArrayBalance<String>(element("A", 10).setFailTimeout(10), element("B", 20).setFailTimeout(30), element("C", 21),
				element("D", 49), element("E", 60), element("F", 100).setMaxConcurrent(2), element("BAK", ArrayBalance.WEIGHT_BACKUP));
		final Random random = new Random();

		String bind = "BAK";
		for (;;) {
			int ch = System.in.read();
			if ('o' == ch) {
				for (int k = 0; k < 10; k++) {
					Thread fail = new Thread("ok#" + k) {
						public void run() {
							for (int i = 0; i < 10; i++) {
								String o = null;
								int flag = STATE_FAIL;
								try {
									o = balnce.get();
									System.out.println(this + " ok " + o);
									sleep(random.nextInt(10));
									flag = STATE_OK;
								} catch (InterruptedException e) {
								} finally {
									balnce.free(o, flag);
								}
							}
						}
					};
					fail.start();
				}
			} else if ('O' == ch) {
				String o = null;
				o = balnce.get();
				System.out.println("ok " + o);
				balnce.free(o, STATE_OK);
			} else if ('f' == ch) {
				Thread fail = new Thread("fail#" + System.currentTimeMillis()) {
					public void run() {
						for (int i = 0; i < 2; i++) {
							String o = null;
							try {
								o = balnce.get();
								System.out.println(this + " fail " + o);
							} finally {
								balnce.free(o, STATE_FAIL);
							}
							try {
								sleep(random.nextInt(400));
							} catch (InterruptedException e) {
							}
						}
					}
				};
				fail.start();
			} else if ('b' == ch) {
				Thread fail = new Thread("busy#" + System.currentTimeMillis()) {
					public void run() {
						for (int i = 0; i < 2; i++) {
							String o = null;
							try {
								o = balnce.get();
								System.out.println(this + " busy " + o);
							} finally {
								balnce.free(o, STATE_BUSY);
							}
							try {
								sleep(random.nextInt(400));
							} catch (InterruptedException e) {
							}
						}
					}
				};
				fail.start();
			} else if ('e' == ch) {
				ch = System.in.read();
				int count = Misc.toInt(String.valueOf((char) ch), 2);
				for (int i = 0; i < count; i++) {
					String o = null;
					try {
						o = balnce.get();
						System.out.println("exception " + o);
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						balnce.free(o, 1);
					}
				}
			} else if ('g' == ch) {
				String o = null;
				try {
					o = balnce.get(bind);
					System.out.println(bind + " ret: " + o);
					bind = o;
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					balnce.free(o, 0);
				}
			} else if ('q' == ch) {
				break;
			} else if ('d' == ch) {
				System.out.println("-------------->");
				System.out.print(balnce.dump(new StringBuilder()));
				System.out.println("--------------|");
			}
		}
		System.out.println("done");
	}
}
