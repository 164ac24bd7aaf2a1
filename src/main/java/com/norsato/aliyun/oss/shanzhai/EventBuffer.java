/*
 * Keeps recent SyncEntity events in a fixed-size ring. put writes at m_PutPos and overwrites the
 * oldest slot once the ring is full; when an expiry is set, it first drops timed-out entries. peek
 * returns an iterator that starts m_Count slots behind the write position and walks forward,
 * wrapping at the array end.
 */
package com.norsato.aliyun.oss.shanzhai;

import com.norsato.tern.ext.ResultPages;
import com.norsato.tern.storage.ext.SyncEntity;
import com.norsato.tern.util.TimeUtil;

import java.util.Date;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * 同步事件缓存（环形队列）
 */
public class EventBuffer {
	static class It implements Iterator<SyncEntity> {
		int pos;
		int len;
		SyncEntity[] buffer;

		/**
		 * The oldest entry sits m_Count slots behind m_PutPos. For example, capacity 4 with
		 * m_PutPos 1 and m_Count 3 gives pos -2+4=2, so the iterator reads slots 2, 3 and then 0.
		 * The array is shared with the buffer, not copied.
		 */
		It(EventBuffer eb) {
			synchronized (eb) {
				buffer = eb.m_Buffer;
				len = eb.m_Count;
				pos = eb.m_PutPos - len;
				if (pos < 0) {
					pos += buffer.length;
				}
			}
		}

		public boolean hasNext() {
			if (len > 0) {
				return true;
			}
			return false;
		}

		public SyncEntity next() {
			if (!hasNext()) {
				throw new NoSuchElementException();
			}
			if (pos >= buffer.length) {
				pos = 0;
			}
			SyncEntity e = buffer[pos++];
			len--;
			return e;
		}

		public void remove() {
		}
	}

	protected SyncEntity[] m_Buffer;
	protected volatile int m_Count;
	protected volatile int m_PutPos;
	protected int m_Expiry;// 超时毫秒(<=0时仅通过最大容量来处理)

	public EventBuffer(int size) {
		m_Buffer = new SyncEntity[size];
	}

	public void setExpiry(int expiry) {
		m_Expiry = expiry;
	}

	public int getExpiry() {
		return m_Expiry;
	}

	public int getCount() {
		return m_Count;
	}

	public int getMaxSize() {
		return m_Buffer.length;
	}

	public synchronized void put(SyncEntity event) {
		// When the ring is full, m_PutPos (or 0 after wrapping) is the oldest slot, and trim
		// starts there. If trim frees nothing, that slot is overwritten and m_Count stays at
		// capacity.
		if (m_Count >= m_Buffer.length && m_Expiry > 0) {
			trim();
		}
		if (m_PutPos >= m_Buffer.length) {
			m_PutPos = 0;
		}
		m_Buffer[m_PutPos] = event;
		m_PutPos++;
		if (m_Count < m_Buffer.length) {
			m_Count++;
		} else {
			OssService._Logger.trace("Event-buffer overwrite: {}", m_PutPos);
		}
	}

	protected void trim() {
		// 假设m_Buffer为有序队列
		int i = m_PutPos;
		long now = TimeUtil.currentTimeMillis();
		for (;;) {
			if (i >= m_Buffer.length) {
				i = 0;
			}
			SyncEntity e = m_Buffer[i];
			Date t = e.getTimestamp();
			if (t == null || t.getTime() + m_Expiry >= now) {
				break;
			}
			m_Count--;
			m_Buffer[i] = null;
			OssService._Logger.trace("trim expiry[{}]: {}", m_Count, i);
			i++;
			if (m_Count <= 0) {// No any
				break;
			}
		}
	}

	public Iterator<SyncEntity> peek() {
		if (m_Count > 0) {
			return new It(this);
		}
		return ResultPages.empty();
	}

	public String toString() {
		return new StringBuilder("{len:").append(m_Count)
				.append(",pos:").append(m_PutPos).append(",expiry:")
				.append(m_Expiry).append("}").toString();
	}
}
