/*
 * Presents index search hits as a page of persistent objects. Paging and cursor calls pass
 * straight to the wrapped IndexResults, while each hit that is returned or compared becomes its
 * object by looking up the hit's key in the Persister. Build one with wrap, which returns the
 * shared empty page for null or hitless results. The wrapper is its own iterator, so iteration and
 * paging move one shared cursor.
 */
package com.norsato.tern.search;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.ext.ResultPages;

import java.util.Comparator;
import java.util.Iterator;

/**
 * 将索引结果包装为持久对象的结果页
 */
public class ResultPageWrap<E extends Persistent> implements ResultPage<E> {
    final Persister<E> m_Persister;
    final IndexResults m_Result;

    /**
     * A null result and a result with count 0 both give ResultPages.empty() rather than a wrapper.
     */
    public static final <E extends Persistent> ResultPage<E> wrap(IndexResults rp, Persister<E> persister) {
        if (rp == null || rp.getCount() == 0) {
            return ResultPages.empty();
        }
        return new ResultPageWrap<>(rp, persister);
    }

    protected ResultPageWrap(IndexResults rp, Persister<E> persister) {
        m_Result = rp;
        m_Persister = persister;
    }

    @Override
    public int getCount() {
        return m_Result.getCount();
    }

    @Override
    public int getPage() {
        return m_Result.getPage();
    }

    @Override
    public int getPageCount() {
        return m_Result.getPageCount();
    }

    @Override
    public int getPageSize() {
        return m_Result.getPageSize();
    }

    @Override
    public boolean gotoPage(int page) {
        return m_Result.gotoPage(page);
    }

    @Override
    public void setPage(int page) {
        m_Result.setPage(page);
    }

    @Override
    public boolean hasPrev() {
        return m_Result.hasPrev();
    }

    @Override
    public E move(int pos) {
        return getObject(m_Result.move(pos));
    }

    @Override
    public E prev() {
        return getObject(m_Result.prev());
    }

    @Override
    public void setPageSize(int size) {
        m_Result.setPageSize(size);
    }

    @Override
    public boolean hasNext() {
        return m_Result.hasNext();
    }

    @Override
    public E next() {
        return getObject(m_Result.next());
    }

    @Override
    public void remove() {
        m_Result.remove();
    }

    @Override
    public Iterator<E> iterator() {
        // Returns this object, not a fresh iterator, so a second loop resumes where the first
        // stopped.
        return this;
    }

    @Override
    public void sort(final Comparator<E> c, int limit) {
        // With fewer than two hits there is nothing to order, and the persister lookups in the
        // comparator are skipped.
        if (m_Result.getCount() < 2) {
            return;
        }

        m_Result.sort(new Comparator<IndexResult>() {

            @Override
            public int compare(IndexResult o1, IndexResult o2) {
                // Each comparison loads both objects through the persister, so c may receive null
                // for keys the persister cannot resolve.
                return c.compare(getObject(o1), getObject(o2));
            }

        }, limit);
    }

    protected final E getObject(IndexResult item) {
        if (item == null)
            return null;

        // A hit whose key has no stored object yields null, after a warning when warn logging is
        // on, so next() can return null even though hasNext() was true.
        E obj = m_Persister.get(item.getKey());
        if (Searcher._WarnEnabled && obj == null) {
            Searcher._Logger.warn("未能获取对象：" + item.getKey());
        }

        return obj;
    }

}
