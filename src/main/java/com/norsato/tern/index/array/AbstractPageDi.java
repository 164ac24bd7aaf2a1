/*
 * Collects the dirty pages of an array under one lock and hands their writing to a Flusher. dirty
 * adds a page to a LIFO list and marks the FlushHandler only when the list was empty. The handler
 * later takes the whole list, flushes each page to the ArrayPersister between savePageBegin and
 * savePageCommit, and requeues pages that failed. Pages share the same lock through
 * getLockedWrite; most other PageDi methods here return fixed defaults or throw
 * UnsupportedException.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.SinglyLinkedLifo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持久时，同步锁
 */
public abstract class AbstractPageDi<E> implements PageDi<E> {

    protected static final Logger _Logger = LoggerFactory.getLogger(Page.class);

    protected final Lock m_Lock = new ReentrantLock();
    protected final Flusher m_Flusher;

    protected final FlushHandler m_FlushHandler;

    protected final ArrayPersister<E> m_Persister;

    /**
     * 本次保存时变化的页
     */
    protected final SinglyLinkedLifo<Page<E>> m_DirtyPages;

    protected AbstractPageDi(final ArrayPersister<E> persister,
            final Flusher flusher) {
        m_Flusher = flusher;
        m_FlushHandler = new FlushHandler();
        m_Persister = persister;

        m_DirtyPages = new SinglyLinkedLifo<Page<E>>();
    }

    public void dirty(final Page<E> page) {

        boolean needFlush = false;

        m_Lock.lock();
        try {
        	// needFlush is read before adding, so only the first page added to an empty list marks
        	// the handler; later pages ride on that pending flush.
        	needFlush = m_DirtyPages.size() == 0;
            m_DirtyPages.addIfAbsent(page);
        } finally {
            m_Lock.unlock();
        }

        if (needFlush) {
            m_Flusher.mark(m_FlushHandler);
        }
    }

    public Page<E> paging(final Page<E> page, final int capacity) {
        throw new UnsupportedException("此功能不支持");
    }

    public String genPageId(final long position) {
        throw new UnsupportedException("此功能不支持");
    }

    public Lock getLockedWrite() {
        return m_Lock;
    }

    /**
     * Always refuses, so AbstractPage.offlineOnIdle with a positive idleTime cleans up the page
     * but reports it as not offlined.
     */
    public boolean offlinePage(Page<E> page) {
        return false;
    }

    public Page<E> locationPage(long reat) {
        return null;
    }

    public void resized(final Page<E> page, final long gap) {
    }

    /**
     * Zero, so a page's real position equals its own offset.
     */
    public long getPosition() {
        return 0;
    }

    public long size() {
        return 0;
    }

    public String getArrayName() {
        return "";
    }
    
    public int getIdelTimeout() {
    	return 60;
    }

    public ArrayPersister<E> getPersister() {
        return m_Persister;
    }

    public Flusher getFlusher() {
        return m_Flusher;
    }

    /**
     * Created once per PageDi, so every mark passes the same handler object to the flusher.
     */
    protected class FlushHandler implements Flushable {

        @SuppressWarnings("rawtypes")
        AbstractPageDi owner = AbstractPageDi.this;

        protected FlushHandler() {
        }

        @SuppressWarnings("unchecked")
        public void flush() {
            int loop = 0;
            boolean requeued = false;
            long n = System.currentTimeMillis();

            // Synchronizing on the handler keeps two flushes of the same PageDi from interleaving
            // their begin and commit calls.
            synchronized (this) {
                owner.m_Persister.savePageBegin();

                // The lock is held while pages are written, so dirty calls from other threads wait
                // until this pass finishes.
                owner.m_Lock.lock();
                try {
                    // loop records the pending count before the chain is taken, and is used only
                    // for the trace message.
                    loop = owner.m_DirtyPages.size();
                    SinglyLinkedLifo.Node<Page<E>> node = owner.m_DirtyPages.detach();
                    Page<E> page;
                    while (null != node) {
                        page = node.value;

                        // If this throws, the page is put back in the list and the remaining
                        // detached pages are still written.
                        try {
                            page.flush(owner.m_Persister);
                        } catch (Exception e) {
                            _Logger.error("持久页失败：" + page, e);
                            owner.m_DirtyPages.addIfAbsent(page);
                            requeued = true;
                        }

                        node = node.next;
                    }
                } finally {
                    owner.m_Lock.unlock();
                }

                // Commit runs once after every detached page has been tried, including those that
                // failed.
                owner.m_Persister.savePageCommit();
            }

            // Requeued pages bypass dirty, which would otherwise mark the flusher, so the handler
            // marks itself to retry them.
            if (requeued) {
                owner.m_Flusher.mark(this);
            }

            if (_Logger.isTraceEnabled()) {
                _Logger.trace("持久数组变化（" + loop + "）"
                        + (System.currentTimeMillis() - n) + "(ms)");
            }
        }

        public String toString() {
            return owner.toString();
        }
    }

    /**
     * 简单用户数据装载对象
     */
    public static class PageLoadImpl<E> implements PageLoad<E> {
        private SimpleArray<E> elements;
        private String id;

        public PageLoadImpl(final String id) {
            this.id = id;
        }

        public SimpleArray<E> getElements() {
            return elements;
        }

        @Override
        public void add(E e) {
        	elements.add(e);
        }

        @Override
        public void add(final String id, final long position,
                final int capacity) {
            throw new UnsupportedException("此功能不支持");
        }

        @Override
        public String getArrayName() {
            return "";
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public int getSize() {
            return 0;
        }

        @Override
        public void init(final int size, final int capacity) {
            elements = new SimpleArray<E>(capacity);
        }
        
    }
}
