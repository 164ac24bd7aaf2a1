/*
 * Hub that hands out named Logger instances, can be iterated over and must be destroyed.
 */
package com.norsato.tern.log.ext;

import com.norsato.tern.log.Logger;
import com.norsato.tern.util.Destroyable;

/**
 * 日志器中枢，可以创建多个日志器。
 */
public interface LoggerHub extends Destroyable, Iterable<Logger> {

	public Logger getLogger(String name);

	public Logger createLogger(String name);
}
