package com.norsato.tern;

/**
 * 具有数据版本支持
 */
public interface VersioningPersistent extends Persistent {

    /**
     * 返回持久化版本号（最低适应版本号）
     * <p>
     * 便于内部如何适应新旧数据
     * </p>
     */
    public String getPersistenceVersion();
}
