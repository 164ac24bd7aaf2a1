/*
 * Wraps a page that is kept in memory or dropped and later reloaded by id through a PagePersister.
 * Reads and edits go through getPage, which loads the inner page under the wrapper's lock; size,
 * height and cache queries never load and fall back to the stored size or defaults while offline.
 * offlineOnIdle drops the inner page when it is idle and not dirty, otherwise recursing into it,
 * and the wrapper itself refuses to be saved.
 */
package com.norsato.tern.array.big.cow;

import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.io.ReadOnlyException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.channels.ClosedByInterruptException;

/**
 * 可脱机的数据页，空闲时释放内存中的页，需要时再从持久层加载
 *
 */
public class RemovablePage<E> implements Page<E> {
    /**
     * m_Size is the size given at construction, reported while offline; m_Page is null while
     * offline.
     */
    protected final PagePersister<E> m_PageDi;
    protected String m_Id;
    protected final long m_Size;
    protected Page<E> m_Page;
    /**
     * Tick of the last access, set by get, sub and on load, and compared in offlineOnIdle.
     */
    protected int m_LastAccess;

    public RemovablePage(PagePersister<E> pageDi, long size, String id) {
        this.m_PageDi = pageDi;
        this.m_Size = size;
        this.m_Id = id;
    }

    @SuppressWarnings("unchecked")
    public <C extends Page<?>> C getRawPage(Class<C> pageType) {
        // Never loads: an offline page or one of another type gives null.
        return pageType.isInstance(m_Page) ? (C) m_Page : null;
    }

    protected Page<E> getPage() {
        Page<E> result = m_Page;
        if (result != null)
            return result;
        try {
            // The second read inside the lock keeps two threads from loading the page twice; loads
            // are timed only when trace is on, and those over 10 ms are logged.
            synchronized (this) {
                result = m_Page;
                if (result != null)
                    return result;
                long ms = 0;
                if (_Logger.isTraceEnabled()) {
                    ms = System.currentTimeMillis();
                }
                result = m_PageDi.loadPage(this);
                m_Page = result;
                lastAccess();
                if (ms > 0 && (ms = System.currentTimeMillis() - ms) > 10) {
                    _Logger.trace("loadPage[" + ms + "] " + this);
                }
            }
            return result;
        } catch (InterruptedIOException e) {
            throw new AbortException(e);
        } catch (ClosedByInterruptException e) {
            throw new AbortException(e);
        } catch (IOException e) {
            throw new WrapToDataAccessException(e);
        }
    }

    @Override
    public long bigSize() {
        Page<E> p = m_Page;
        return p == null ? m_Size : p.bigSize();
    }

    @Override
    public E get(long index) {
        lastAccess();
        return getPage().get(index);
    }

    @Override
    public int size() {
        return (int) bigSize();
    }

    @Override
    public E get(int index) {
        return get((long) index);
    }

    @Override
    public Page<E> add(long index, E element) {
        // Edits return whatever the inner page returns, not this wrapper, and leave the access
        // tick unchanged.
        return getPage().add(index, element);
    }

    @Override
    public Page<E> set(long index, E element) {
        return getPage().set(index, element);
    }

    @Override
    public Page<E> update(long index, E element) {
        return getPage().update(index, element);
    }

    @Override
    public Page<E> remove(long start, long len) {
        return getPage().remove(start, len);
    }

    @Override
    public SplitResult<E> split(long max) {
        return getPage().split(max);
    }

    @Override
    public int getNodeHeight(int def) {
        Page<E> p = m_Page;
        return p == null ? def : p.getNodeHeight(def);
    }

    public int getNodeCount() {
        Page<E> p = m_Page;
        if (p instanceof NodePage) {
            return ((NodePage<E>) p).getNodeCount();
        }
        return 0;
    }

    @Override
    public long getCached() {
        Page<E> p = m_Page;
        return p == null ? 0 : p.getCached();
    }

    public boolean isDirty() {
        Page<E> p = m_Page;
        if (p != null && p.isDirty()) {
            _Logger.trace("脏的脱机页[update方法可能引起这情况] {}", this);
            return true;
        }
        return false;
    }

    @Override
    public String getId() {
        return m_Id;
    }

    @Override
    public int save(PagePersister<E> di, boolean checkChanged) throws IOException {
        // Always throws, since an update may have left the inner page dirty.
        throw new ReadOnlyException("不应持久脱机页，一致性不能保证[update方法会产生脏脱机页]" + m_Page);
    }

    @Override
    public boolean clean() {
        return true;
    }

    @Override
    public String toString() {
        return new StringBuilder().append("{id:").append(m_Id).append(",size:").append(m_Size)
                .append(m_Page == null ? ",page:offline" : ",page:" + m_Page).append(",di:")
                .append(m_PageDi).append("}").toString();
    }

    public void lastAccess() {
        m_LastAccess = _Ticker.getTicker();
    }

    @Override
    public Page<E> offlineOnIdle(PagePersister<E> pageDi, int idleClean, int idleDepth,
            OfflineStat stat) {
        Page<E> p = m_Page;
        if (p == null) {
            return this;
        }
        // At zero or below the page is dropped at once; otherwise only once elapsed ticks times
        // the period exceed idleClean, e.g. 5 ticks of period 1000 give 5000, past an idleClean of
        // 3000.
        if (idleClean <= 0) {
            synchronized (this) {
                // 页已被替换或正在被update时不能清理，转交下层处理
                if (p == m_Page && !p.isDirty()) {
                    // toBeCleaned decides whether the page's resources are also released; the
                    // reference is cleared either way.
                    if (pageDi.toBeCleaned(this)) {
                        p.cleanup();
                    }
                    m_Page = null;
                    return this;
                }
            }
        } else if (idleClean > 0
                && (_Ticker.getTicker() - m_LastAccess) * _Ticker.getPeriod() > idleClean) {
            synchronized (this) {
                // 页已被替换或正在被update时不能清理，转交下层处理
                if (p == m_Page && !p.isDirty()) {
                    if (pageDi.toBeCleaned(this)) {
                        p.cleanup();
                    }
                    m_Page = null;
                    return this;
                }
            }
        }
        // Not dropped here, so the inner page offlines its own children and may return a
        // replacement.
        Page<E> ret = p.offlineOnIdle(pageDi, idleClean, idleDepth, stat);
        if (ret == null) {
            return null;
        }
        synchronized (this) {
            // If another thread swapped the page meanwhile, the result is discarded; a new page is
            // adopted, and an unchanged data page is dropped.
            if (p != m_Page) {
                return null;
            } else if (ret != p) {
                m_Page = ret;
            } else if (ret instanceof DataPage) {
                if (pageDi.toBeCleaned(this)) {
                    p.cleanup();
                }
                m_Page = null;
            }
        }
        return this;
    }

    public void cleanup() {
        Page<E> p = m_Page;
        if (p != null) {
            p.cleanup();
        }
    }

    @Override
    public Page<E> sub(long fromIndex, long toIndex) {
        lastAccess();
        return getPage().sub(fromIndex, toIndex);
    }

    @Override
    public void stat(PagePersister<E> pageDi, PageStat stat, int baseHeight) throws IOException {
        Page<E> p = m_Page;
        if (p != null) {
            p.stat(pageDi, stat, baseHeight);
            return;
        }
        // While offline the persister's type code decides: only node pages and unknown types are
        // loaded, other types just raise height unless the walk is told to end.
        int type = pageDi.stat(getId(), stat);
        if (TYPE_NODE == type) {
            p = getPage();
            if (p instanceof NodePage) {
                ((NodePage) p).statNodes(pageDi, stat, baseHeight);
                return;
            }
        } else if (type == TYPE_UNKNOWN) {
            p = getPage();
            p.stat(pageDi, stat, baseHeight);
            return;
        }
        if (TYPE_STAT_END == type) {
            return;
        }
        stat.updateHeight(1 + baseHeight);
    }
}
