/*
 * Static probes of the host and the JVM. They give heap state through Memory, the CPU count, the
 * scaled load average, heap totals, a cached host description and the server id taken from a
 * system property. waitForIo polls isBusy with short sleeps until the load drops or the deadline
 * passes.
 */
package com.norsato.tern.sys;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.net.InetAddress;

/**
 * 主机与虚拟机的状态
 */
public final class VmStat {
	/** 服务器标识的系统属性 */
	public static final String PROPERTY_SERVER_ID = "com.norsato.tern.sys.VmStat.serverId";
	/** waitForIo检查前的短暂停顿（毫秒） */
	static final long IO_PAUSE = 1L;
	/** waitForIo忙时两次检查的间隔（毫秒） */
	static final long IO_POLL = 100L;

	/**
	 * A single MXBean shared by isBusy and getLoadAverage.
	 */
	private static final OperatingSystemMXBean _Os = ManagementFactory.getOperatingSystemMXBean();
	/**
	 * A cache filled on first use. Concurrent first calls may each build the string, and each gets
	 * the same text.
	 */
	private static volatile String _SysInfo;

	private VmStat() {
	}

	/** 当前的内存状态 */
	public static Memory getMemory() {
		Runtime rt = Runtime.getRuntime();
		return new Memory(rt.maxMemory(), rt.totalMemory(), rt.freeMemory());
	}

	/**
	 * 等待I/O负载降到level以下。
	 * <p>
	 * 负载取系统平均负载除以CPU数（Linux的平均负载包括等待I/O的进程）；取不到平均负载时总是空闲。
	 * 
	 * @param level 每个CPU的平均负载上限
	 * @param timeoutMs 最多等待的毫秒数，0只在短暂停顿后检查一次
	 * @return true负载已在level以下，false仍然忙
	 */
	public static boolean waitForIo(int level, int timeoutMs) {
		// The deadline is measured with nanoTime, so wall-clock changes do not affect it. The
		// 1000000L keeps the product in long.
		final long end = System.nanoTime() + timeoutMs * 1000000L;
		long wait = IO_PAUSE;
		for (;;) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// Restores the interrupt flag so the caller can see it, then checks once more
				// before returning.
				Thread.currentThread().interrupt();
				return !isBusy(level);
			}
			if (!isBusy(level)) {
				return true;
			}
			// Trace for timeoutMs = 250 while the load stays busy: after the 1 ms pause about 249
			// ms are left, so it waits 100, then 100, then the remaining ~49, then returns false.
			long left = (end - System.nanoTime()) / 1000000L;
			if (left <= 0) {
				return false;
			}
			wait = Math.min(left, IO_POLL);
		}
	}

	static boolean isBusy(int level) {
		double load = _Os.getSystemLoadAverage();
		// A negative load means the value is unavailable, so the system is never busy. Example:
		// level 2 with 4 CPUs is busy only above a load of 8.
		return load >= 0 && load > (double) level * getCpus();
	}

	/** CPU个数 */
	public static int getCpus() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** 系统最近1分钟的平均负载乘以100，取不到时为-1 */
	public static int getLoadAverage() {
		double load = _Os.getSystemLoadAverage();
		// Example: a load of 1.234 gives 123.
		return load < 0 ? -1 : (int) Math.round(load * 100);
	}

	/** 虚拟机最大可用的堆（字节） */
	public static long getMemoryTotal() {
		Runtime rt = Runtime.getRuntime();
		long max = rt.maxMemory();
		// Long.MAX_VALUE means the heap has no limit, so the committed size is used instead.
		return max == Long.MAX_VALUE ? rt.totalMemory() : max;
	}

	/** 虚拟机还可以使用的堆（字节） */
	public static long getMemoryUsable() {
		return getMemory().getUsable();
	}

	/**
	 * 主机与虚拟机的描述，例如 "host(pid) Linux 6.1/amd64 OpenJDK 64-Bit Server VM 17.0.2 cpus:8"
	 */
	public static String sysInfo() {
		String s = _SysInfo;
		if (s == null) {
			// The host name lookup may go to DNS, so it is done once and kept.
			String host;
			try {
				// Any lookup failure gives "unknown", so the description is still built.
				host = InetAddress.getLocalHost().getHostName();
			} catch (Exception e) {
				host = "unknown";
			}
			StringBuilder sb = new StringBuilder(128);
			sb.append(host).append('(').append(ProcessHandle.current().pid()).append(") ");
			sb.append(System.getProperty("os.name")).append(' ').append(System.getProperty("os.version"));
			sb.append('/').append(System.getProperty("os.arch")).append(' ');
			sb.append(System.getProperty("java.vm.name")).append(' ').append(System.getProperty("java.version"));
			sb.append(" cpus:").append(getCpus());
			s = sb.toString();
			_SysInfo = s;
		}
		return s;
	}

	/**
	 * 本服务器的标识，取自系统属性 {@value #PROPERTY_SERVER_ID}
	 * 
	 * @return 没有设置时为null
	 */
	public static String serverId() {
		String s = System.getProperty(PROPERTY_SERVER_ID);
		if (s == null) {
			return null;
		}
		// A blank value is treated as unset.
		s = s.trim();
		return s.length() == 0 ? null : s;
	}
}
