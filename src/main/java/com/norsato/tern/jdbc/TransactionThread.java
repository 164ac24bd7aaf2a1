/*
 * Stores a Transaction with set and looks one up by key with get.
 */
package com.norsato.tern.jdbc;

/**
 * 事务与线程保持的接口.
 */
public interface TransactionThread {
    public Transaction get(Object key);

    public void set(Transaction t);
}
