/*
 * Caches one value object behind a persistence id and uses a single volatile timestamp both as its
 * load time and as a state flag. Reserved negative values mark dirty, flushing, expired and weakly
 * expired states, and any other value is the last load or refresh time in milliseconds. getVo
 * serves the cached value and reloads it through the ProxyDi when it is expired or stale. flush
 * and refreshPersistent write pending changes back before any reload, and updateVo installs a
 * loaded value and restamps the time.
 */
package com.norsato.tern.support;

import com.norsato.tern.RemotePersistent;
import com.norsato.tern.UniteId;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.exception.WrapToDataAccessException;
import com.norsato.tern.util.ClockTick;
import com.norsato.tern.util.Misc;

import java.io.IOException;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractProxy<D extends ProxyDi<V>, V> implements
		RemotePersistent {
	static final Logger _Logger = LoggerFactory.getLogger(RemotePersistent.class);

	/**
	 * These int constants are widened into the long timestamp, so they become negative longs that
	 * a tick-based time cannot equal.
	 */
	static final int TIMESTAMP_DIRTY = 0x80000000;
	static final int TIMESTAMP_EXPIRED = 0x80000001;
	static final int TIMESTAMP_WEAK_EXPIRED = 0x80000002;
	static final int TIMESTAMP_FLUSHING = 0x80000003;

	public static final ClockTick _Tick = ClockTick.getInstance(0.1);

	private final D m_ProxyDi;
	private volatile long m_Timestamp;

	@Resource(type = String.class)
	protected UniteId m_Id;

	@Resource
	protected V m_Vo;

	@Resource
	protected String m_Version;

	protected AbstractProxy(D di, UniteId id) {
		m_ProxyDi = di;
		m_Id = id;
	}

	protected D getProxyDi() {
		return m_ProxyDi;
	}

	protected int getVoExpiry() {
		return getProxyDi().getExpiry();
	}

	/**
	 * Returns true only when the caller must reload synchronously. With a positive expiry, a stale
	 * value is refreshed here and false is returned, so the old value is still served. Dirty
	 * values never expire, and an expiry of zero turns the check off.
	 */
	protected boolean checkExpiry() {
		if (this.isDirty())
			return false;

		int expiry = getVoExpiry();
		if (expiry == 0)
			return false;

		// a negative expiry means the caller must reload synchronously
		boolean block = false;
		if (expiry < 0) {
			block = true;
			expiry = -expiry;
		}

		// Times are the ticker count times the period. For example, ts 10000, expiry 5000 and tk
		// 16000 give 16000 > 15000, so the value is stale.
		final long ts = m_Timestamp, tk = (long) _Tick.getTicker() * _Tick.getPeriodMills();

		if (getProxyDi().isExpiry(this, _Tick.getTicker()) || tk > ts + expiry) {
			if (block)
				return true;

			try {
				this.refreshPersistent(1, 0);

				if (_Logger.isDebugEnabled()) {
					_Logger.debug("缓存过期[" + tk + "-" + ts + "="
							+ (tk - ts) + "]：" + m_Id + "/" + m_Version);
				}
			} catch (Exception e) {
				_Logger.error("异步更新失败：" + m_Id, e);
			}
		}

		return false;
	}

	protected V getVo() {
		V v = null;
		// An expired proxy skips the cache entirely. A weakly expired one keeps the old value only
		// as a fallback in case the reload fails.
		if (TIMESTAMP_EXPIRED != m_Timestamp) {
			v = m_Vo;
			if (TIMESTAMP_WEAK_EXPIRED != m_Timestamp)
				if (v != null && !checkExpiry())
					return v;
		}

		try {
			getProxyDi().reload(this, 0);
		} catch (Throwable e) {
			// Restamping after a failed reload stops later calls from retrying at once, until the
			// expiry passes again.
			if (v != null) {
				m_Timestamp = (long) _Tick.getTicker() * _Tick.getPeriodMills();
				_Logger.warn("[" + m_Id + "]加载VO失败，继续使用旧的");
			} else
				throw new WrapToDataAccessException(e);
		}

		v = m_Vo;
		if (v == null) {
			throw new DataAccessException("reload后VO依然为[null] " + m_Id);
		}
		return v;
	}

	protected V getVoFast() {
		return m_Vo;
	}

	protected void markPersistenceUpdate() {
		if (m_Vo != null)
			m_Timestamp = TIMESTAMP_DIRTY;
	}

	protected void markPersistenceFlushing() {
		if (m_Vo != null)
			m_Timestamp = TIMESTAMP_FLUSHING;
	}

	public void updateVo(V vo, String version) {
		boolean isChanged = false;

		// A value counts as changed only if it is a new instance and its version is empty or
		// different. A same-version copy just refreshes the timestamp.
		synchronized (this) {
			if (vo != null) {
				isChanged = vo != m_Vo
						&& (Misc.isEmpty(version) || !Misc.eq(m_Version, version));
				if (isChanged) {
					m_Vo = vo;
					m_Version = version;
				}
			}
			m_Timestamp = (long) _Tick.getTicker() * _Tick.getPeriodMills();
			// Wakes any thread waiting on this proxy's monitor.
			notifyAll();
		}
		// updateOffline runs outside the lock.
		if (isChanged) {
			getProxyDi().updateOffline(this);
		}
	}

	public boolean isDirty() {
		return TIMESTAMP_DIRTY == m_Timestamp || TIMESTAMP_FLUSHING == m_Timestamp;
	}

	public String getPersistentVersion() {
		return m_Version;
	}

	protected synchronized void setPersistentVersion(String version) {
		m_Version = version;
		m_Timestamp = (long) _Tick.getTicker() * _Tick.getPeriodMills();
	}

	protected void onLoadOnCache() {

	}

	public void flush() throws IOException {
		if (!this.isDirty()) {
			return;
		}

		// Dirty is checked again under the lock, so two flushing threads do not write the same
		// change twice.
		synchronized (this) {
			if (!this.isDirty()) {
				return;
			}

			V vo = m_Vo;
			if (vo == null) {
				// With no value to write, resetting the timestamp to 0 drops the dirty mark.
				m_Timestamp = 0;
			}
			getProxyDi().flush(this, vo);
		}
	}

	/**
	 * Policy 0 expires and 8 weakly expires. Policy 5 reloads only when timeout has passed since
	 * the last stamp, 1 reloads with -1, and any other policy passes timeout to reload. Pending
	 * changes are flushed first, so a reload cannot overwrite them.
	 */
	public void refreshPersistent(int policy, int timeout)
			throws InterruptedException, IOException {
		if (this.isDirty()) {
			this.flush();
		}

		if (policy == 0) {
			this.expirePersistent();
			return;
		}
		if (8 == policy) {
			this.weakExpirePersistent();
			return;
		}

		long tk = (long) _Tick.getTicker() * _Tick.getPeriodMills();
		if (5 == policy) {
			// For example, a stamp of 1000 with timeout 500 reloads at tick 1600 and does nothing
			// at tick 1400.
			if (tk > m_Timestamp + timeout) {
				m_Timestamp = tk;
				getProxyDi().reload(this, -1);
			}
			return;
		}

		// Stamping before the reload keeps concurrent checkExpiry calls from starting another
		// refresh.
		m_Timestamp = tk;

		if (1 == policy) {
			getProxyDi().reload(this, -1);
		} else {
			getProxyDi().reload(this, timeout);
		}
	}

	public void refreshPersistent() {
		try {
			this.refreshPersistent(1, 0);
		} catch (Exception e) {
			_Logger.warn(e.toString(), e);
		}
	}

	/**
	 * Refused while dirty, so unflushed changes are not discarded.
	 */
	public synchronized void expirePersistent() {
		if (!this.isDirty()) {
			m_Timestamp = TIMESTAMP_EXPIRED;
		} else {
			_Logger.warn("由于更改未刷写，不能过期VO " + this);
		}
	}

	public synchronized void weakExpirePersistent() {
		if (!this.isDirty()) {
			m_Timestamp = TIMESTAMP_WEAK_EXPIRED;
		} else {
			_Logger.warn("由于更改未刷写，不能弱过期VO " + this);
		}
	}

	public UniteId getPersistenceId() {
		return m_Id;
	}

	public long getVoTimestamp() {
		return m_Timestamp;
	}

	@Override
	public String toString() {
		return "{id:" + getPersistenceId() + ",ver:" + getPersistentVersion()
				+ ",v:" + getVoFast() + ",ts:" + getVoTimestamp() + "}";
	}
}
