package com.norsato.tern.util;

/**
 * 可清理的缓存（缓存需要/可以实现这个接口）
 */
public interface CacheCleanable {

	/**
	 * 空闲清理
	 */
	public static final int LEVEL_IDEL = 1;
	/**
	 * 准备脱离
	 */
	public static final int LEVEL_DETACH = 2;
	/**
	 * 数量过多
	 */
	public static final int LEVEL_SHORTAGE = 3;
	/**
	 * 从缓存中删除（也意味着在这个缓存中不会再使用了）
	 */
	public static final int LEVEL_REMOVE = 4;
	
	/**
	 * 暂时不清除
	 */
	public static final int RESULT_DIRTY = -1;
	/**
	 * 需要清除, 需要持久化存储
	 */
	public static final int RESULT_COMMIT = 1;
	/**
	 * 已清除干净
	 */
	public static final int RESULT_CLEAN = 2;
	
	/**
	 * 回调用于清除缓存
	 * @param cleanupLevel 清理级别（LEVEL_*）
	 * @return 清理结果（RESULT_*）
	 */
	public int onCacheCleanup(int cleanupLevel);
}
