/*
 * Defines an entity's list of version entries, with history id constants for page-file, new and
 * combined storage and a 500-entry cap for combined histories.
 */
package com.norsato.tern.storage.fs;

import com.norsato.tern.storage.ext.EntityInfo;

/**
 * VersionHistory保存一个实体的所有历史版本。
 */
public interface VersionHistory {

	/**
	 * 独立文件保存的版本历史
	 */
	public final static int ID_PAGE_FILE = -1;

	/**
	 * 新建的版本历史
	 */
	public final static int ID_NEW = -2;
	
	/** 合并保存的版本历史 */
	public final static int ID_COMBO = -3;

	/**
	 * 合并保存的版本历史的最大数量
	 */
	public final static int MAX_COMBO_SIZE = 500;

	public EntityInfo getVersion(String version);

	public EntityInfo getLast();

	public int size();

	/**
	 * Mutators return the history to keep, which may be a different object.
	 */
	public VersionHistory add(EntityInfo ei);

	public VersionHistory addAll(VersionHistory vh);

	public VersionHistory remove(int index, int n);

	public EntityInfo get(int index);

	public long getHistoryId();
	
	/** 返回实体id */
	public String getEntityId();
}
