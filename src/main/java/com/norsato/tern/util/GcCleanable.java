/*
 * Callback that GcCleaner invokes on registered objects, passing one POLICY_* level.
 */
package com.norsato.tern.util;

/**
 * 由GcCleaner回调清理的对象
 */
public interface GcCleanable {
	/** 空闲时的周期清理 */
	int POLICY_IDEL = 0;
	/** 内存不足 */
	int POLICY_LOW = 1;
	/** 内存严重不足 */
	int POLICY_CRITICAL = 2;

	void onGcCleanup(int policy);
}
