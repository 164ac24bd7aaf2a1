/*
 * Loads, saves and flushes pages and reports statistics for a page id; RemovablePage uses loadPage
 * to restore an offline page, toBeCleaned to decide whether a dropped page is cleaned up, and stat
 * to get a type code without loading.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.Flushable;

import java.io.IOException;

/**
 *
 * 数据页持久化
 *
 */
public interface PagePersister<E> extends Cleanable {
    final static String PAGE_ID_MAINTAIN = "+";
    final static String DEFRAG_TYPE_MISMATCHING = "";

    Page<E> loadPage(Page<E> p) throws IOException;

    Page<E> loadTop() throws IOException;

    String save(Page<E> page, boolean checkChanged) throws IOException;

    void flush(Page<E> page) throws IOException;

    void mark(Flushable flushable);

    String getName();

    boolean toBeCleaned(Page<E> p);

    void enableCleanable(Class<? super E> mark);

    public int stat(String id, Page.PageStat stat) throws IOException;

    public void renew(Page.PageStat stat) throws IOException;

}
