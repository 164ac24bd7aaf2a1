/*
 * Takes dirty objects through mark and flushes them later on its own thread. The flush methods
 * force writing, and join and unjoin add or remove objects flushed every cycle.
 */
package com.norsato.tern.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.norsato.tern.Searchable;

/**
 * 刷写器：脏对象调用mark，由刷写器稍后在自己的线程中调用flush
 */
public interface Flusher {
	/**
	 * The level flags are read once when the interface is initialized, so later log-level changes
	 * do not affect them.
	 */
	Logger _Logger = LoggerFactory.getLogger(Flusher.class);
	boolean _DebugEnabled = _Logger.isDebugEnabled();
	boolean _TraceEnabled = _Logger.isTraceEnabled();

	/** 标记为待刷写，不阻塞，重复的忽略 */
	void mark(Flushable flushable);

	/** 立刻刷写 */
	void flush(Flushable flushable);

	/** 刷写全部待刷写的 */
	void flush();

	/** 加入，每个周期都刷写，直到unjoin */
	void join(Flushable flushable);

	void unjoin(Flushable flushable);

	/**
	 * An overload of mark for Searchable objects.
	 */
	void mark(Searchable searchable);
}
