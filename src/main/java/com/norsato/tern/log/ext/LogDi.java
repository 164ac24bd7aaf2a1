/*
 * Links a Log to its owning logger: getLogger returns that Logger, and onMark receives a log whose
 * mark bits should be stored.
 */
package com.norsato.tern.log.ext;

import com.norsato.tern.log.Log;
import com.norsato.tern.log.Logger;

public interface LogDi {

	/**
	 * 取目标日志
	 */
	public static final String METHOD_getLogs = "getLogs";

	/**
	 * 取目标日志
	 */
	public static final String METHOD_startsWith = "startsWith";

	/**
	 * 取日志纪录器，实现本接口的类必然也实现{@link Logger}接口
	 */
	public Logger getLogger();

	/**
	 * 标记
	 * 
	 * @param log
	 */
	public void onMark(Log log);
}
