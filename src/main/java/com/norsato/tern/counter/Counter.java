/*
 * Defines a named counter that maps string ids to int counts. It offers increment, decrement, set
 * and compare-and-set on one id, plus listings of the top counts, an id prefix or an id range,
 * which come back as ResultPage. The option constants are bit flags that callers can combine.
 */
package com.norsato.tern.counter;

import com.norsato.tern.ResultPage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 计数器的接口定义
 */
public interface Counter {
	/**
	 * These level flags are read once, when the interface is initialised, so a later change to the
	 * logger level is not seen by code that tests them.
	 */
	static final Logger _Logger = LoggerFactory.getLogger(Counter.class);
	static final boolean _TraceEnabled = _Logger.isTraceEnabled();
	static final boolean _DebugEnabled = _Logger.isDebugEnabled();
	static final boolean _InfoEnabled = _Logger.isInfoEnabled();
	static final boolean _WarnEnabled = _Logger.isWarnEnabled();

	/**
	 * The options use separate bits (1, 2, 4 and 16), so they can be combined with bitwise OR; for
	 * example, OPTION_GREATER_ZERO | OPTION_ORDERBY_COUNT is 17.
	 */
	static final int OPTION_NONE = 0; // 默认
	static final int OPTION_GREATER_ZERO = 1; // 仅在大于0时允许减少
	static final int OPTION_ORDERBY_COUNT = 1 << 4; // 按计数降序排列
	static final int OPTION_GREATER = 1 << 1; // 仅在大于指定数字值时允许更新
	static final int OPTION_PLACEHOLDER = 1 << 2; // 只能预留空位置
	static final String COUNTER_SYNCH = "__synch_";
	int get(String id); // 获得指定id的计数值
	int inc(String id); // 将指定id的计数增一
	int inc(String id, int forward); // 增加指定值
	int dec(String id); // 将指定id的计数减一

	int set(String id, int value);
	
	ResultPage<String> getTops(int size);
	
	boolean remove(String id);

	/**
	 * 列出以指定前缀开头的计数项
	 */
	ResultPage<String> startsWith(String prefix);
	ResultPage<String> searchRange(String from, String to);

	/**
	 * 列出以指定前缀开头的计数项并带有初始数据
	 */
	ResultPage<String> startsWith(String prefix, int count);

	String getName();

	/**
	 * 会大大降低并发性的操作，所以要小心使用
	 */
	void removeAll();
	
	public boolean compareAndSet(String id, int expect, int update);

}
