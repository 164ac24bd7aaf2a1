/*
 * Adapts a result page of S into a page of T. Paging calls and positions go straight to the
 * wrapped page, and each element returned by move, prev or next is passed through the subclass's
 * trans. Sorting is not supported and throws.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.UnsupportedException;

import java.util.Comparator;
import java.util.Iterator;

/**
 * 转换结果页。<br/><br/>
 * 代理原始结果页，并以trans将其元素转换为目标类型。
 */
public abstract class TransResultPage<T, S> implements ResultPage<T>
{
    /**
     * 用于转换的原始结果页。
     */
    public TransResultPage(ResultPage<S> rp) {
        m_Reference = rp;
    }
    /**
     * Called once per element fetched, on whatever the wrapped page returned.
     */
    protected abstract T trans(S sub);
    @Override
    public int getCount() {
        return m_Reference.getCount();
    }
    @Override
    public int getPage() {
        return m_Reference.getPage();
    }
    @Override
    public int getPageCount() {
        return m_Reference.getPageCount();
    }
    @Override
    public int getPageSize() {
        return m_Reference.getPageSize();
    }
    @Override
    public boolean gotoPage(int page) {
        return m_Reference.gotoPage(page);
    }
    @Override
    public boolean hasPrev() {
        return m_Reference.hasPrev();
    }
    @Override
    public T move(int pos) {
        return trans(m_Reference.move(pos));
    }
    @Override
    public T prev() {
        return trans(m_Reference.prev());
    }
    @Override
    public void setPageSize(int size) {
        m_Reference.setPageSize(size);
    }
    @Override
    public void sort(final Comparator<T> c, int limit) {
    	throw new UnsupportedException("此功能不支持");
    }
    // ------ iterator
    @Override
    public boolean hasNext() {
        return m_Reference.hasNext();
    }
    @Override
    public T next() {
        return trans(m_Reference.next());
    }
    @Override
    public void remove() {
        m_Reference.remove();
    }
    @Override
    public Iterator<T> iterator() {
        // Returns the page itself, so iterating moves the wrapped page's position and all
        // iterators share one cursor.
        return this;
    }
    /**
     * Holds all paging state; this class keeps none of its own.
     */
    protected final ResultPage<S> m_Reference;
    @Override
    public void setPage(int page) {
        m_Reference.setPage(page);
    }
}
