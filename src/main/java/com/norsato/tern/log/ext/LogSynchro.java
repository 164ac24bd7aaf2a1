package com.norsato.tern.log.ext;

import com.norsato.tern.log.Log;

import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * Carries logs between a local logger and a remote server; the METHOD_ constants are the remote
 * method names.
 */
public interface LogSynchro {

	/**
	 * 方法：同步数据
	 */
	public static final String METHOD_sync = "sync";

	/**
	 * 方法：获取最后一段时间内的数据
	 */
	public static final String METHOD_lately = "lately";

	/**
	 * 同步数据到远程服务器
	 * 
	 * @param loggerName
	 * @param logs
	 * @throws IOException
	 */
	public void synch(String loggerName, List<Log> logs) throws IOException;

	/**
	 * 获取最近一段时间内的数据
	 * 
	 * @param loggerName
	 * @param lately
	 * @return
	 * @throws IOException
	 */
	public List<Log> lately(String loggerName, Date lately) throws IOException;
}
