/*
 * Pages through a result of getCount() items that subclasses expose by position through get(int),
 * acting as its own iterator. Paging state is computed lazily: m_PageCount stays -1 until
 * getPageCount calls reinit, and after reinit no page is selected, so hasNext is false until
 * gotoPage or setPage picks one. Positions are zero-based over the whole result while page numbers
 * start at 1; next, prev and move stay within the selected page.
 */
package com.norsato.tern.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.UnsupportedException;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public abstract class AbstractResultPage<E> implements ResultPage<E> {

    protected int m_PageSize = DEFAULT_PAGE_SIZE;
    /**
     * -1 means not yet computed; getPageCount triggers reinit.
     */
    protected int m_PageCount = -1;
    protected int m_CurrentPage;
    protected int m_CurrentPos;
    protected int m_CurrentPageEnd;
    protected int m_CurrentPageBegin;
    /**
     * -1 disables counting; from 0 upward it is incremented on each next and passed to
     * onCountNext, and -2 marks that counting stopped.
     */
    protected int m_NextCount = -1;

    protected abstract E get(int pos);

    /**
     * Returning false by default stops counting after the first next.
     */
    protected boolean onCountNext(int next) {
        return false;
    }

    protected AbstractResultPage() {
    }

    protected AbstractResultPage(int nextCount) {
        m_NextCount = nextCount;
    }

    public int getPageCount() {
        if (-1 == m_PageCount) {
            reinit();
        }
        return m_PageCount;
    }

    public int getPageSize() {
        return m_PageSize;
    }

    public void setPage(int page) {
        if (!gotoPage(page)) {
            throw new IndexOutOfBoundsException("over page " + page + " at 1~" + getPageCount());
        }
    }

    public boolean gotoPage(int page) {
        if (page < 1 || page > getPageCount()) {
            return false;
        }
        // The position rewinds to the page start even when the page is already current, so calling
        // gotoPage again restarts that page; e.g. page 3 with size 20 starts at 40.
        m_CurrentPageBegin = m_CurrentPos = (page - 1) * getPageSize();
        if (page == m_CurrentPage) {
            return true;
        }
        m_CurrentPage = page;
        // End is clipped to getCount; e.g. 45 items, size 20, page 3 covers positions 40 to 44.
        m_CurrentPageEnd = m_CurrentPos + getPageSize();
        if (m_CurrentPageEnd > getCount()) {
            m_CurrentPageEnd = getCount();
        }
        return true;
    }

    public static final void pageSizeCheck(int pageSize) {
        // A non-positive MAX_PAGE_SIZE disables the limit.
        if (MAX_PAGE_SIZE > 0 && pageSize > MAX_PAGE_SIZE) {
            throw new IllegalArgumentException("超出页的最大项数：" + pageSize + "/" + MAX_PAGE_SIZE);
        }
    }

    public void setPageSize(int pageSize) {
        pageSizeCheck(pageSize);
        // Zero, other negative or unchanged sizes are ignored; -1 (LIMIT_DEFAULT) means one page
        // for all. Any real change resets paging through reinit.
        if (m_PageSize == pageSize || (pageSize <= 0 && (-1 != pageSize || getCount() < 1))) {
            return;
        }
        m_PageSize = (-1 == pageSize ? getCount() : pageSize);
        reinit();
    }

    public boolean hasNext() {
        if (m_CurrentPos < m_CurrentPageEnd) {
            return true;
        }
        return false;
    }

    public E next() {
        if (hasNext()) {
            // E.g. starting at 0, the first next passes 1 to onCountNext; if that returns false
            // the counter becomes -2 and later calls skip the callback.
            if (m_NextCount >= 0 && !onCountNext(++m_NextCount)) {
                m_NextCount = -2;
            }
            return get(m_CurrentPos++);
        }
        throw new NoSuchElementException("访问越界：" + m_CurrentPos + "/" + getCount());
    }

    public void remove() {
        throw new UnsupportedException("此功能不支持");
    }

    public boolean hasPrev() {
        if (m_CurrentPos > m_CurrentPageBegin) {
            return true;
        }
        return false;
    }

    public E prev() {
        // Returns null at the page start instead of throwing.
        return hasPrev() ? get(--m_CurrentPos) : null;
    }

    public E move(int pos) {
        // pos is relative to the page start; e.g. begin 40, end 45: move(2) reads position 42,
        // move(5) returns null.
        if (pos >= 0 && pos < m_CurrentPageEnd - m_CurrentPageBegin) {
            m_CurrentPos = m_CurrentPageBegin + pos;
            return get(m_CurrentPos);
        }
        return null;
    }

    public int getPage() {
        return m_CurrentPage;
    }

    public Iterator<E> iterator() {
        return this;
    }

    public void sort(Comparator<E> comp, int n) {
        throw new UnsupportedException("此功能不支持：" + comp);
    }

    protected void reinit() {
        // Rounds up; e.g. 45 items of size 20 give 2 full pages plus a remainder of 5, so 3 pages.
        m_PageCount = getCount() / m_PageSize;
        if (getCount() % m_PageSize > 0) {
            m_PageCount++;
        }
        // Leaves no page selected, so the end equals the position and hasNext is false.
        m_CurrentPage = 0;
        m_CurrentPos = 0;
        m_CurrentPageBegin = 0;
        m_CurrentPageEnd = 0;
    }

    public static final <E> List<E> toList(final ResultPage<E> rp, final int pageCount) {
        return ResultPages.toList(rp, pageCount);
    }

    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("{count:").append(getCount());
        buf.append(",pageSize:").append(m_PageSize);
        buf.append(",pageCount:").append(m_PageCount);
        buf.append(",page:").append(m_CurrentPage);
        buf.append(",pos:").append(m_CurrentPos);
        buf.append("}");
        return buf.toString();
    }

}
