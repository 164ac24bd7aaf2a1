/*
 * Carries out commit or rollback work, and getDetail returns a text detail.
 */
package com.norsato.tern.jdbc;

/**
 * 事务交付.
 */
public interface TransactionDeliver {
    /**
     * 提交.
     */
    void doCommit();

    /**
     * 回滚.
     */
    void doRollback();

    String getDetail();
}
