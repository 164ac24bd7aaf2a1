/*
 * Keeps one target's logs inside the shared combined array, using the slice from (target, GMT1970)
 * to (target, FAR_FUTURE) as its view; this works because the combined comparator orders by target
 * first. The size is counted lazily, then kept current by add. Once the slice reaches 1000 logs,
 * add moves it to a per-target holder through expand and removes the slice. Reads that find
 * nothing retry under the legacy "__logs-" prefixed target.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.BigListable;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.log.Log;
import com.norsato.tern.util.TimeUtil;

import java.util.Date;

/**
 * 日志数据存储在Logger数据文件内，在查询时需要进行区间过滤（获得指定日志对象的所有日志数据）
 * 
 */
public class ComboLogs implements Logs {
	LogsDi m_LogsDi;
	/**
	 * Lower bound of the slice; it also carries the target name.
	 */
	Log m_RangeBegin;
	/**
	 * -1 means not yet counted; size computes it once and add increments it afterwards.
	 */
	int m_Size;
	volatile int m_Ordinal;

	public ComboLogs(LogsDi di, String target, int ordinal) {
		m_LogsDi = di;
		m_RangeBegin = new Log(target, TimeUtil.GMT1970);
		m_Size = -1;
		m_Ordinal = ordinal;
	}

	private BigArraySort<Log, Log> getComboArray() {
		return m_LogsDi.getComboArray();
	}

	@Override
	public Log get(Lately value) {
		Log match = new Log(value.m_Target, new Date(value.m_Logtime));
		match.setOrdinal(value.getOrdinal());
		Log log = (Log) getComboArray().find(match);
		return log;
	}

	@Override
	public int getMode() {
		return 2;
	}

	@Override
	public void markChanged(Log log) {
		getComboArray().markElementChanged(log);
	}

	@Override
	public ResultPage<Log> search(Date begin, Date end) {
		// Missing bounds fall back to the edges of this target's slice.
		Log first = begin == null ? m_RangeBegin : new Log(getName(), begin);
		Log last = end == null ? getRangeEnd() : new Log(getName(), end);

		BigListable<Log> ls = getComboArray().searchRange(first, last);
		if (0 == ls.bigSize()) {
			// Legacy records are stored under the prefixed target, so "abc" is retried as
			// "__logs-abc" across the same time bounds.
			String fixed = "__logs-" + getName();
			first = new Log(fixed, begin == null ? TimeUtil.GMT1970 : begin);
			last = new Log(fixed, end == null ? TimeUtil.FAR_FUTURE : end);

			ls = getComboArray().searchRange(first, last);
			if (0 == ls.bigSize())
				return ResultPages.empty();
		}

		return ArrayUtils.toResultPage(ls);
	}

	/**
	 * Synchronized so the expansion check, ordinal numbering and size count stay consistent.
	 */
	@Override
	public synchronized Logs add(Log element) {
		// At 1000 logs this holder expands; the new holder receives the copied logs and then this
		// element.
		if (size() >= 1000) {
			Logs ext = m_LogsDi.expand(this);
			if (this != ext) {
				// 将本对象中的所有数据复制到扩展对象中后删除
				getComboArray().removeRange(m_RangeBegin, getRangeEnd());
				m_LogsDi = null; // this Logs is invalid after that
				return ext.add(element);
			}
		}

		// Same numbering rule as ArrayLogs: only ordinal 0 is replaced, here with the next counter
		// value.
		if (element.getOrdinal() == 0) {
			element.setOrdinal(++m_Ordinal);
		}
		getComboArray().add(element);
		// The count is only maintained once size has computed it.
		if (m_Size >= 0)
			++m_Size;
		return this;
	}

	@Override
	public Log get(int index) {
		// The index is relative to this target's slice, not to the whole combined array.
		return getComboArray().getInRange(m_RangeBegin, getRangeEnd(), index);
	}

	@Override
	public String getName() {
		return m_RangeBegin.target;
	}

	@Override
	public ResultPage<Log> resultPage() {
		// Newest first; when the slice is empty, the prefixed legacy name is tried across all
		// times.
		BigListable<Log> ls = getComboArray().searchRange(
				m_RangeBegin, getRangeEnd());
		if (0 == ls.bigSize()) {
			// 兼容旧数据：按带"__logs-"前缀的名字再次查询
			String fixed = "__logs-" + getName();
			ls = getComboArray().searchRange(
					new Log(fixed, TimeUtil.GMT1970), 
					new Log(fixed, TimeUtil.FAR_FUTURE));
			if (0 == ls.bigSize())
				return ResultPages.empty();
		}
		return ArrayUtils.toReverseResultPage(ls);
	}

	@Override
	public long size() {
		// Counted once under the lock and cached; the 31-bit mask keeps it non-negative before the
		// int cast.
		int size = m_Size;
		if (size < 0) {
			synchronized (this) {
				size = (int) (0x7FFFFFFF & getComboArray().getRangeCount(
						m_RangeBegin, getRangeEnd()));
				m_Size = size;
			}
		}
		return size;
	}

	Log getRangeEnd() {
		// Built for each call as the upper bound of the slice.
		return new Log(getName(), TimeUtil.FAR_FUTURE);
	}

	@Override
	public void cleanup() {
		// 不予释放
	}

	@Override
	public int getOrdinal() {
		return m_Ordinal;
	}

	@Override
	public boolean sync(Log log) {
		// the element will be added to any position of the array
		if (getComboArray().addIfAbsent(log) == null) {
			return true;
		}
		return false;
	}

	@Override
	public void onGcCleanup(int policy) {
		// nothing
	}
}
