/*
 * Describes one stored version of an entry: its version string, entry, comment and time.
 */
package com.norsato.tern.storage;

import java.util.Date;

/**
 * 存储项版本信息
 */
public interface EntityVersion {
	String getVersion();

	Entity getEntity();

	// 版本注释
	String getComment();

	Date getTime();

}
