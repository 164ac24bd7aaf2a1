package com.norsato.tern.storage.fs;

/**
 * VersionHistory扩展定义
 *
 */
public interface VersionHistoryDi {
	/** 转换为VersionHistory */
	public VersionHistory expand(VersionHistory vh);

	/** 从VersionHistory转换 */
	public VersionHistory deflate(VersionHistory vh);
}
