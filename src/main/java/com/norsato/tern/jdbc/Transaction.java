/*
 * Defines a transaction's begin, commit and rollback lifecycle, plus links to a TransactionGroup
 * and a TransactionDeliver.
 */
package com.norsato.tern.jdbc;

public interface Transaction {
    public void begin();

    public void commit();

    public void rollback();

    public boolean isCompleted();

    public void notifyException(Exception e);

    public void setGroup(TransactionGroup group);

    public TransactionDeliver getDeliver();

    public Object getProvider();
}
