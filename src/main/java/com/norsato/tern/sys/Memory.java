package com.norsato.tern.sys;

/**
 * JVM堆内存的状态
 * <p>
 * 级别由可用内存占最大堆的比例决定：低于5%为严重不足，低于15%为不足，否则正常。
 */
public class Memory {
	/** 内存严重不足 */
	public static final int MEMORY_CRITICAL = 0;
	/** 内存不足 */
	public static final int MEMORY_LOW = 1;
	/** 内存正常 */
	public static final int MEMORY_NORMAL = 2;

	/** 最大堆（字节） */
	protected final long m_Max;
	/** 已使用（字节），包括还没有回收的垃圾 */
	protected final long m_Used;
	protected final int m_Level;

	/**
	 * @param max 最大可用的堆
	 * @param total 当前已分配的堆
	 * @param free 已分配堆中的空闲部分
	 */
	public Memory(long max, long total, long free) {
		// Runtime.maxMemory() gives Long.MAX_VALUE when the heap has no limit; the committed size
		// is the best bound then.
		if (max <= 0 || max == Long.MAX_VALUE) {
			max = total;
		}
		m_Max = max;
		m_Used = total - free;
		long usable = getUsable();
		// With max 1000 MB, below 50 MB is critical and below 150 MB is low. Used includes
		// uncollected garbage.
		if (usable < max / 20) {
			m_Level = MEMORY_CRITICAL;
		} else if (usable < max / 100 * 15) {
			m_Level = MEMORY_LOW;
		} else {
			m_Level = MEMORY_NORMAL;
		}
	}

	/** 还可以使用的内存（字节） */
	public long getUsable() {
		// Clamped at 0 when used exceeds max.
		long v = m_Max - m_Used;
		return v < 0 ? 0 : v;
	}

	/** MEMORY_*之一 */
	public int getLevel() {
		return m_Level;
	}

	/**
	 * @return 内存是否至少与level一样充足
	 */
	public boolean checkLevel(int level) {
		// Relies on the order CRITICAL < LOW < NORMAL.
		return m_Level >= level;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("{memory:");
		switch (m_Level) {
		case MEMORY_CRITICAL:
			sb.append("critical");
			break;
		case MEMORY_LOW:
			sb.append("low");
			break;
		default:
			sb.append("normal");
		}
		// Shifting by 20 truncates to whole MiB.
		sb.append(",max:").append(m_Max >> 20).append("M");
		sb.append(",used:").append(m_Used >> 20).append("M");
		sb.append(",usable:").append(getUsable() >> 20).append("M}");
		return sb.toString();
	}
}
