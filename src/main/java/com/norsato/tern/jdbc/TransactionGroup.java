/*
 * Callbacks a group receives when a member Transaction begins, commits or rolls back.
 */
package com.norsato.tern.jdbc;

/**
 * 事务回调接口.
 */
public interface TransactionGroup {

    void onBegin(Transaction tx);

    void onCommit(Transaction tx);

    void onRollback(Transaction tx);
}
