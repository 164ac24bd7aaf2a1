/*
 * Averages several per-minute ServerValue samples. set copies the first sample into long sums with
 * a count of 1, and merge adds each further sample. average then writes the truncated mean of each
 * sum back into the inherited fields.
 */
package com.norsato.tern.manage.master.impl;

import com.norsato.tern.manage.master.ServerValue;

/**
 * 把多个分钟的服务器数据合并为平均值
 */
public class ServerValueMerge extends ServerValue {

	/**
	 * The sums are long, so summing int fields such as cpus or uptime over many samples does not
	 * overflow.
	 */
	protected long m_Cpus, m_MemoryTotal, m_MemoryUsable, m_Uptime, m_LoadAverage, m_StorageUsable;
	protected int m_Count;

	public ServerValueMerge(String time) {
		super(time);
	}

	/**
	 * 复制数值并作为第一个样本
	 */
	@Override
	public void set(ServerValue v) {
		super.set(v);
		m_Cpus = v.cpus;
		m_MemoryTotal = v.memoryTotal;
		m_MemoryUsable = v.memoryUsable;
		m_Uptime = v.uptime;
		m_LoadAverage = v.loadAverage;
		m_StorageUsable = v.storageUsable;
		m_Count = 1;
	}

	public void merge(ServerValue v) {
		m_Cpus += v.cpus;
		m_MemoryTotal += v.memoryTotal;
		m_MemoryUsable += v.memoryUsable;
		m_Uptime += v.uptime;
		m_LoadAverage += v.loadAverage;
		m_StorageUsable += v.storageUsable;
		m_Count++;
	}

	/**
	 * 各项取合计的平均值
	 */
	public void average() {
		int n = m_Count;
		// With no samples the inherited fields are left as they are, which also avoids dividing by
		// zero.
		if (n <= 0)
			return;
		// Integer division truncates. For example, loads 150 and 151 sum to 301, and 301 / 2 gives
		// 150.
		cpus = (int) (m_Cpus / n);
		memoryTotal = m_MemoryTotal / n;
		memoryUsable = m_MemoryUsable / n;
		uptime = (int) (m_Uptime / n);
		loadAverage = (int) (m_LoadAverage / n);
		storageUsable = m_StorageUsable / n;
	}

}
