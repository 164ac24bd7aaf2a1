/*
 * Averages endpoint minutes: set starts the sums from one value, merge adds more, and average
 * writes the means back.
 */
package com.norsato.tern.manage.master.impl;

import com.norsato.tern.manage.master.EndpointValue;

/**
 * 把多个分钟的端点数据合并为平均值
 */
public class EndpointValueMerge extends EndpointValue {

	/**
	 * Sums are long, so adding many int values does not overflow.
	 */
	protected long m_Load, m_Art, m_Concurrency, m_Ok, m_Fail, m_Slow, m_Weight;
	protected int m_Count;

	public EndpointValueMerge(String time) {
		super(time);
	}

	/**
	 * 复制数值并作为第一个样本
	 */
	@Override
	public void set(EndpointValue v) {
		super.set(v);
		m_Load = v.load;
		m_Art = v.art;
		m_Concurrency = v.concurrency;
		m_Ok = v.ok;
		m_Fail = v.fail;
		m_Slow = v.slow;
		m_Weight = v.weight;
		m_Count = 1;
	}

	public void merge(EndpointValue v) {
		m_Load += v.load;
		m_Art += v.art;
		m_Concurrency += v.concurrency;
		m_Ok += v.ok;
		m_Fail += v.fail;
		m_Slow += v.slow;
		m_Weight += v.weight;
		m_Count++;
	}

	/**
	 * 各项取合计的平均值
	 */
	public void average() {
		int n = m_Count;
		// With no samples, the values are left as they are.
		if (n <= 0)
			return;
		// Integer division truncates: loads of 3 and 4 give 7 / 2 = 3.
		load = (int) (m_Load / n);
		art = (int) (m_Art / n);
		concurrency = (int) (m_Concurrency / n);
		ok = (int) (m_Ok / n);
		fail = (int) (m_Fail / n);
		slow = (int) (m_Slow / n);
		weight = (int) (m_Weight / n);
	}

}
