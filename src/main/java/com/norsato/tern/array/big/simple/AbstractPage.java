package com.norsato.tern.array.big.simple;

import com.norsato.tern.Metatype;
import com.norsato.tern.util.ClockTick;

import java.util.concurrent.locks.Lock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 抽象的页面
 *
 * <ul>
 * <li>所有的节点变化，需要调用{@link #dirty()}来确保持久器感知到。</li>
 * <li>{@link #setPosition(long)}中不会指定到{@link PageDi}。
 * </ul>
 *
 *
 */
public abstract class AbstractPage<E> implements Page<E> {
	final static protected ClockTick _Ticker = ClockTick.getInstance(10);
	final static protected Logger _Logger = LoggerFactory.getLogger(Page.class);

	public final static int STATE_DIRTY = 0x1000;

	protected final Lock m_LockedWrite;
	protected volatile PageDi<E> m_PageDi;
	protected volatile long m_Position;
	protected String m_Id;
	protected volatile int m_LastAccess;

	// 状态
	protected volatile int m_State;

	protected AbstractPage(PageDi<E> pageDi, String id, long position) {
		m_PageDi = pageDi;
		m_LockedWrite = pageDi.getLockedWrite();
		m_Id = id;
		m_Position = position;
	}

	@Override
	public boolean isDirty() {
		return STATE_DIRTY == (STATE_DIRTY & m_State);
	}

	protected void setClean() {
		// This only clears the dirty bit and keeps the other state bits intact.
		m_State &= ~STATE_DIRTY;
	}

	protected void setDirty() {
		m_State |= STATE_DIRTY;
	}

	/** 变脏的通知节点持有者 */
	public void dirty() {
		setDirty();
		// A page without a holder is only marked; no flush gets scheduled for it.
		if (null != m_PageDi)
			m_PageDi.dirty(this);
	}

	@Override
	public String toString() {
		return Metatype.getSimpleName(getClass()) + "/" + m_Id + "(" + getPosition() + "^" + size() + ")";
	}

	@Override
	public void setPosition(long position) {
		m_Position = position;
	}

	public void setId(String id) {
		if (_Logger.isDebugEnabled())
			_Logger.debug(new StringBuilder("Change ID: ").append(m_Id).append(" => ").append(id).toString());
		m_Id = id;
	}

	@Override
	public String getId() {
		return m_Id;
	}

	@Override
	public long getPosition() {
		return m_Position;
	}

	@Override
	public long getRealPosition() {
		return getPosition() + m_PageDi.getPosition();
	}

	public PageDi<E> getPageDi() {
		return m_PageDi;
	}

	@Override
	public void setPageDi(PageDi<E> pageDi) {
		m_PageDi = pageDi;
	}

	public String getArrayName() {
		return m_PageDi.getArrayName();
	}

	@Override
	public boolean offlineOnIdle(int idleThreshold) {
		if (isDirty())
			return false;
		// Dirty pages never go offline, because their changes are not yet flushed. A threshold of
		// zero or less skips the idle check. Idle time is ticks since the last access times the
		// tick period, for example 7 ticks at period 10 gives 70.
		if ((idleThreshold <= 0) || (idleThreshold < (_Ticker.getTicker() - m_LastAccess) * _Ticker.getPeriod())) {
			cleanup();
			// Only -1 skips offlinePage on the holder, so the page counts as offline even if the
			// holder would refuse.
			if (-1 == idleThreshold) // 必须强行下线
				return true;
			return m_PageDi.offlinePage(this);
		}
		return false;
	}

	@Override
	public String genId() {
		return m_PageDi.genPageId(this);
	}

	public int getPageTotal() {
		return 1;
	}

	public void lastAccess() {
		m_LastAccess = _Ticker.getTicker();
	}

	/**
	 * 智能的计算拆分位置
	 * <ul>
	 * <li>头则头</li>
	 * <li>尾则尾</li>
	 * <li>中间一分为二</li>
	 * </ul>
	 * 
	 */
	static public int calcSplitPosition(final int pos, final int size) {
		// A position in the head quarter or the tail splits at the middle or near the end, and a
		// position in between splits right there. For example, with size 100 and half 50, pos 10
		// gives 50, pos 30 gives 30, pos 60 gives 60, and pos 95 gives 88 (100 - 50/4); the tail
		// keeps at least one element, so the second page is never empty.
		int half = size / 2;
		if (pos < half) {
			// 头部
			if (pos > (half / 2))
				return pos;
			else
				return half;
		} else if (pos > half) {
			// 尾部
			half = size - Math.max(1, half / 4);
			if (pos > half)
				return half;
			else
				return pos;
		} else {
			// 中间
			return half;
		}
	}
}
