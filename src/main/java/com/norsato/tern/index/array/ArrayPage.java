/*
 * Leaf page that keeps its elements in a copy-on-write array and maps positions to array indexes
 * by subtracting its position within its parent. The array's callbacks tie it to the host: an
 * insert into a full array asks the host to split this page and repeats the insert on the page it
 * returns, size changes are reported as deltas, and the host supplies the maximum size. Flush
 * saves the page through the persister when dirty.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.Cleanable;

import java.util.List;

/**
 * 定长尺寸的数组页<br>
 * 支持插入删除，以及分页操作
 *
 */
public class ArrayPage<E> extends AbstractPage<E> {

    protected final CowArray<E> m_Elements;

    public ArrayPage(PageDi<E> host, String id) {
        this(host, id, 0, null);
    }

    public ArrayPage(PageDi<E> host, String id, long position, SimpleArray<E> list) {
        super(host, id, position);
        m_Elements = new CowArray<E>(host.getLockedWrite()) {
            @Override
            protected final void overfull(int index, E element) {
                // Absolute insert position, computed before splitting because the split may move
                // this page.
                long position = ArrayPage.this.getRealPosition() + index;
                Page page = (Page) ArrayPage.this.m_PageDi.paging(ArrayPage.this, index);
                // The returned page gets the position relative to the host, that is the absolute
                // position minus the host's position.
                page.add(position - ArrayPage.this.m_PageDi.getPosition(), (E) element);
            }

            @Override
            protected final void resized(int delta) {
                ArrayPage.this.m_PageDi.resized(ArrayPage.this, delta);
            }

            @Override
            protected final void dirty() {
                ArrayPage.this.dirty();
            }

            @Override
            public final int maxSize() {
                return ArrayPage.this.m_PageDi.getPageMaxSize();
            }

        };
        if ((list != null) && (list.size() > 0)) {
            int size = list.size();
            m_Elements.attach(list.detach(), size);
        }
    }

    public void clear() {
        m_Elements.removeAll();
    }

    protected final int getRelativeIndex(long position) {
        // Page sizes are limited by the host's maximum page size, an int, so the cast keeps the
        // index.
        return (int) (position - getPosition());
    }

    public void add(long position, E element) {
        m_Elements.add(getRelativeIndex(position), element);
        lastAccess();
    }

    public E get(long position) {
        lastAccess();
        return m_Elements.get(getRelativeIndex(position));
    }

    public E remove(long position) {
        lastAccess();
        return m_Elements.remove(getRelativeIndex(position));
    }

    public E set(long position, E element) {
        lastAccess();
        return m_Elements.set(getRelativeIndex(position), element);
    }

    public long size() {
        return m_Elements.size();
    }

    public SplitPage<E> split(PageDi<E> host, int index) {
        // Splitting at or past the array's end, for a page not at the start, keeps this page whole
        // and adds an empty page after it for appends.
        if ((getRealPosition() > 0) && (index + getRealPosition() >= m_PageDi.size())) {
            ArrayPage page2 = new ArrayPage(host, null, getPosition() + index, null);

            return new SplitPage(this, page2);
        }

        int localIndex = calcSplitPosition(index, (int) size());
        long localPosition = getPosition();

        ArrayPage page1 = new ArrayPage(host, null, getPosition(), m_Elements.subArray(0, localIndex));

        localPosition += localIndex;

        ArrayPage page2 = new ArrayPage(host, null, localPosition, m_Elements.subArray(localIndex, m_Elements.size()));

        page1.setDirty();
        page2.setDirty();

        // The elements now belong to the two new pages.
        m_Elements.detach();

        return new SplitPage(page1, page2);
    }

    public Page<E> getPage(long position) {
        long index;
        // Exclusive end for reading; locationPage below also accepts size() so an element can be
        // inserted at the end.
        if (((index = position - getPosition()) >= 0) && (index < size())) {
            return this;
        }
        return null;
    }

    public Page<E> locationPage(long position) {
        long index;
        if (((index = position - getPosition()) >= 0) && (index <= size())) {
            return this;
        }
        return null;
    }

    public int flush(ArrayPersister<E> persister) {
        if (isDirty()) {
            setId(persister.savePage(this));
            setClean();
            return 1;
        }
        return 0;
    }

    public void remove(long position, long length) {
        lastAccess();
        // The length is checked against this page's whole size, not against the elements left
        // after the start.
        if (length > m_Elements.size()) {

            throw new IndexOutOfBoundsException(new StringBuilder(String.valueOf(position)).append("^")
                    .append(length).append("/").append(m_Elements.size()).toString());
        }

        m_Elements.remove(getRelativeIndex(position), (int) length);
    }

    public List<E> getList() {
        return m_Elements.getList();
    }

    public void cleanup() {
        // The host decides whether this page is cleaned now; only elements that are Cleanable are
        // cleaned.
        if (!m_PageDi.toBeCleaned(this)) {
            return;
        }
        for (int i = 0; i < m_Elements.size(); i++) {
            Object obj;
            if ((obj = m_Elements.get(i)) instanceof Cleanable) {
                ((Cleanable) obj).cleanup();
            }
        }
    }

}
