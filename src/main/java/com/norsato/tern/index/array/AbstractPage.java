/*
 * Base page of a persisted array. It keeps the page's id, its offset inside its PageDi, the tick
 * of its last access and a state bit mask, and it shares the PageDi's write lock. dirty sets the
 * dirty bit and registers the page with its PageDi for flushing. offlineOnIdle uses the access
 * tick to drop clean pages that have been idle long enough.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.util.ClockTick;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 持久数据单元
 */
public abstract class AbstractPage<E> implements Page<E> {

    protected static final ClockTick _Ticker = ClockTick.getInstance(10);
    protected static final Logger _Logger = LoggerFactory.getLogger(Page.class);

    /**
     * Bit 12 of m_State (value 4096); setDirty and setClean change only this bit.
     */
    public final static int STATE_DIRTY = 1 << (6 * 2);

    protected final Lock m_LockedWrite;
    protected volatile PageDi<E> m_PageDi;
    /**
     * 所属页的相对位置
     */
    protected volatile long m_Position;
    protected String m_Id;

    /**
     * Ticker value from the last lastAccess call, compared with the current tick in offlineOnIdle.
     */
    protected volatile int m_LastAccess;

    protected volatile int m_State;

    protected AbstractPage(final PageDi<E> pageDi, final String id,
            final long position) {
        m_PageDi = pageDi;
        m_LockedWrite = pageDi.getLockedWrite();
        m_Id = id;
        m_Position = position;
    }

    public boolean isDirty() {
        if (STATE_DIRTY == ((STATE_DIRTY) & m_State)) {
            return true;
        }
        return false;
    }

    protected void setClean() {
        m_State &= ~(STATE_DIRTY);
    }

    protected void setDirty() {
        m_State |= STATE_DIRTY;
    }

    public void dirty() {
        if (isDirty()) {
            // A page that is already dirty is not registered again, except when it is empty, so an
            // emptied page is still handed to its PageDi.
            if (0 == size()) {
                // 空页即使已标记为脏也重新登记
            } else {
                return;
            }

        }
        setDirty();
        if(null != m_PageDi) {
            m_PageDi.dirty(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "/" + m_Id + "(" + this.getPosition() + "^" + this.size()+ ")";
    }

    public void setPosition(final long pos) {
        m_Position = pos;
    }

    public void setId(String id) {
        if (_Logger.isDebugEnabled()) {
            _Logger.debug("Change ID: " + m_Id + " => " + id);
        }
        m_Id = id;
    }

    @Override
    public String getId() {
        return m_Id;
    }

    public long getPosition() {
        return m_Position;
    }

    /**
     * Page offset plus the PageDi's own position, e.g. 100 + 4000 = 4100.
     */
    public long getRealPosition() {
        return getPosition() + m_PageDi.getPosition();
    }

    public PageDi<E> getPageDi() {
        return m_PageDi;
    }

    @Override
    public void setPageDi(final PageDi<E> pageDi) {
        m_PageDi = pageDi;
    }

    public String getArrayName() {
        return m_PageDi.getArrayName();
    }

    public boolean offlineOnIdle(final int idleTime) {

        // Dirty pages are never taken offline. An idleTime of zero or less skips the idle check;
        // otherwise elapsed ticks times the ticker period must exceed idleTime, e.g. 5 ticks with
        // a period of 10 gives 50, which passes for idleTime 30.
        if (isDirty()) {
            return false;
        }

        if (idleTime <= 0
                || ((_Ticker.getTicker() - m_LastAccess) * _Ticker.getPeriod() > idleTime)) {

            cleanup();

            // With -1 the page is only cleaned up and reported as offline, without asking its
            // PageDi.
            if (-1 == idleTime) {
                return true;
            }

            return m_PageDi.offlinePage(this);
        }

        return false;
    }

    @Override
    public String genId() {
        return m_PageDi.genPageId(this);
    }

    @Override
    public int getPageTotal() {
        return 1;
    }

    public void lastAccess() {
        m_LastAccess = _Ticker.getTicker();
    }

    /**
     * Picks a split index near the middle m of range: values at or below m/2 move up to m, and
     * values above range minus m/4 are capped there. For range 100, m is 50, so i=10 gives 50,
     * i=30 gives 30, i=70 gives 70 and i=95 gives 88.
     */
    public static int calcSplitPosition(int i, int range) {
        int m = range / 2;

        if (i < m) {
            int q = m / 2;

            return (i > q) ? i : m;
        } else if (i > m) {
            int l = range - (m / 4);
            return (i <= l) ? i : l;
        }

        return m;
    }

}
