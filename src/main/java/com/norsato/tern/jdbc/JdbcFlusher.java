/*
 * Runs each flush of the thread flusher inside a JDBC transaction taken from the data provider. It
 * begins the transaction before flushing and commits it afterwards. When a flushable fails, the
 * exception is passed to that transaction.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.ext.ThreadFlusher;
import com.norsato.tern.util.Flushable;

public class JdbcFlusher extends ThreadFlusher {

    DataProvider m_DataProvider;

    public JdbcFlusher(DataProvider dataProvider, int timeout) {
        super(timeout);
        m_DataProvider = dataProvider;
    }

    @Override
    protected void onBeginFlush() {
        TemplateJdbc tx = m_DataProvider.getTranstacion();
        tx.begin();
    }

    @Override
    protected void onEndFlush() {
        TemplateJdbc tx = m_DataProvider.getTranstacion();
        tx.commit();
    }

    @Override
    protected boolean onErrorFlush(Flushable flushable, Exception e) {
        TemplateJdbc tx = m_DataProvider.getTranstacion();
        tx.notifyException(e);
        // Always returns false after the exception has been reported.
        return false;
    }


}
