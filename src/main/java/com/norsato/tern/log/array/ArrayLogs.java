/*
 * Keeps one target's logs in a dedicated sorted array, ordered by time then ordinal, that is
 * created lazily through LogsDi.getArray. Logs are numbered by incrementing m_Ordinal when added,
 * and looked up by Lately key or by time range. deflate hands the logs back to combined storage
 * while fewer than 1000 remain.
 */
package com.norsato.tern.log.array;

import com.norsato.tern.ResultPage;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.ext.ArrayUtils;
import com.norsato.tern.log.Log;

import java.util.Date;

/**
 * 在日志超过指定数目后采用独立的文件来维护日志数据
 * 
 */
public class ArrayLogs implements Logs {
	final String m_Target;
	LogsDi m_LogsDi;
	/**
	 * Volatile so the double-checked creation in getArray publishes the array safely.
	 */
	volatile BigArraySort<Log, Log> m_Array;
	volatile int m_Ordinal;

	public ArrayLogs(LogsDi di, String target, int ordinal) {
		m_LogsDi = di;
		m_Target = target;
		m_Ordinal = ordinal;
	}
	
	/**
	 * Creates the array at most once per holder. cleanup and onGcCleanup read the field directly
	 * so they never force creation.
	 */
	BigArraySort<Log, Log> getArray() {
		BigArraySort<Log, Log> array = m_Array;
		if (array == null) {
			synchronized (this) {
				array = m_Array;
				if (array == null) {
					array = m_LogsDi.getArray(m_Target);
					m_Array = array;
				}
			}
		}
		return array;
	}

	@Override
	public Log get(Lately value) {
		// The probe carries target, time and ordinal, enough for the time-then-ordinal comparator
		// to find the exact log.
		Log match = new Log(value.m_Target, new Date(value.m_Logtime));
		match.setOrdinal(value.getOrdinal());
		Log log = getArray().find(match);
		return log;
	}

	@Override
	public int getMode() {
		// Mode 1 is what TargetMapper stores, and openLogs turns any mode other than 2 into this
		// class.
		return 1;
	}

	@Override
	public void markChanged(Log log) {
		getArray().markElementChanged(log);
	}

	@Override
	public ResultPage<Log> search(Date begin, Date end) {
		if (begin == null && end == null) {
			return ArrayUtils.toResultPage(getArray());
		}
		Log first = begin == null ? null : new Log(getName(), begin);
		Log last = end == null ? null : new Log(getName(), end);
		return ArrayUtils.toResultPage(getArray().searchRange(first, last));
	}

	@Override
	public Logs add(Log element) {
		BigArraySort<Log, Log> array = getArray();
		// Only unnumbered logs take the next number; for example, with m_Ordinal at 7 the log gets
		// 8. Synced logs keep their own ordinal.
		if (element.getOrdinal() == 0) {
			synchronized (this) {
				element.setOrdinal(++m_Ordinal);
			}
		}
		array.add(element);
		return this;
	}

	@Override
	public Log get(int index) {
		return getArray().get(index);
	}

	@Override
	public String getName() {
		return m_Target;
	}

	@Override
	public ResultPage<Log> resultPage() {
		return ArrayUtils.toReverseResultPage(getArray());
	}

	@Override
	public long size() {
		// Keeps only the low 31 bits of the size, so the result is never negative.
		return 0x7FFFFFFF & getArray().bigSize();
	}

	@Override
	public void cleanup() {
		BigArraySort<Log, Log> array = m_Array;
		if (array != null)
			array.cleanup();
	}

	@Override
	public int getOrdinal() {
		return m_Ordinal;
	}

	@Override
	public boolean sync(Log log) {
		// the element will be added to any position of the array
		if (getArray().addIfAbsent(log) == null) {
			return true;
		}
		return false;
	}

	/**
	 * 如果数据量尚未超出有效限制，则收缩数据为组合复合对象
	 * 
	 * @return 收缩后的日志对象，未收缩时为本对象
	 */
	public Logs deflate() {
		// The 1000 limit matches the size at which ComboLogs.add expands into a per-target holder.
		if (getArray().bigSize() >= 1000)
			return this;
		Logs def = m_LogsDi.deflate(this);
		// The entries are cleared only when another holder has taken over the copied logs.
		if (this != def) {
			getArray().removeAll();
		}
		return def;
	}

	@Override
	public void onGcCleanup(int policy) {
		BigArraySort<Log, Log> array = m_Array;
		if (array != null)
			array.onGcCleanup(policy);
	}
}
