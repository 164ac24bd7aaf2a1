/*
 * Tracks the dirty pages of a paged array and writes them out through a persister when a flusher
 * runs. Pages report each change through dirty(page), which queues the page under the shared lock,
 * the same lock pages receive as their write lock. The flusher later calls FlushHandler.flush,
 * which drains the queue between savePageBegin and savePageCommit and re-queues any page whose
 * flush throws. Most lookup, paging and sizing methods here return empty defaults or throw.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.util.Flushable;
import com.norsato.tern.util.Flusher;
import com.norsato.tern.util.SinglyLinked;
import com.norsato.tern.util.SinglyLinkedLifo;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class AbstractPageDi<E> implements PageDi<E> {
	protected static final Logger _Logger = LoggerFactory.getLogger(Page.class);

	protected final Lock m_Lock = new ReentrantLock();
	protected final Flusher m_Flusher;
	protected final ArrayPersister<E> m_Persister;

	protected final FlushHandler m_FlushHandler;
	protected final SinglyLinkedLifo<Page<E>> m_DirtyPages;

	protected AbstractPageDi(ArrayPersister<E> persister, Flusher flusher) {
		m_Flusher = flusher;
		m_FlushHandler = new FlushHandler();
		m_Persister = persister;
		m_DirtyPages = new SinglyLinkedLifo<Page<E>>();
	}

	/** 变脏的通知节点持有者 */
	public void dirty(final Page<E> page) {
		boolean mark = false;
		m_Lock.lock();
		try {
			// Measured before adding, so only the page that makes the queue non-empty marks the
			// flusher; later pages join the mark still pending.
			mark = 0 == m_DirtyPages.size();
			m_DirtyPages.addIfAbsent(page);
		} finally {
			m_Lock.unlock();
		}
		// The flusher is marked after the lock is released.
		if (mark)
			m_Flusher.mark(m_FlushHandler);
	}

	@Override
	public Page<E> paging(Page<E> catchPage, int position) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public String getArrayName() {
		return "";
	}

	@Override
	public Lock getLockedWrite() {
		return m_Lock;
	}

	@Override
	public boolean offlinePage(Page<E> offlined) {
		return false;
	}

	@Override
	public Page<E> locationPage(long position) {
		return null;
	}

	public String genPageId(long position) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public void resized(Page<E> resized, long delta) {
	}

	@Override
	public long getPosition() {
		return 0;
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public int getIdelTimeout() {
		// 1分钟下线
		return 60;
	}

	public ArrayPersister<E> getPersister() {
		return m_Persister;
	}

	public Flusher getFlusher() {
		return m_Flusher;
	}

	protected class FlushHandler implements Flushable {

		@Override
		public void flush() {
			int total = 0;
			boolean remark = false;
			final long ts = System.currentTimeMillis();
			// Synchronizing on the handler keeps concurrent flush calls from interleaving their
			// begin and commit pairs.
			synchronized (this) {
				m_Persister.savePageBegin();
				m_Lock.lock();
				try {
					total = m_DirtyPages.size();
					// Detach takes every queued node at once and leaves the queue empty, so failed
					// pages re-added below start a fresh queue.
					SinglyLinked.SinglyLinkedNode<Page<E>> dirtyPage = m_DirtyPages.detach();
					while (null != dirtyPage) {
						SinglyLinked.SinglyLinkedNode<Page<E>> next = dirtyPage.getNext();
						try {
							dirtyPage.value.flush(m_Persister);
						} catch (RuntimeException e) {
							_Logger.error("flush page failed, keep it dirty", e);
							// Set only when the failed page is the first one re-queued, so the
							// flusher is marked once, after commit, to retry all of them.
							remark |= 0 == m_DirtyPages.size();
							m_DirtyPages.addIfAbsent(dirtyPage.value);
						}
						dirtyPage = next;
					}
				} finally {
					m_Lock.unlock();
				}
				m_Persister.savePageCommit();
			}
			if (remark)
				m_Flusher.mark(m_FlushHandler);
			if (_Logger.isTraceEnabled())
				_Logger.trace(new StringBuilder("持久数组变化（").append(total).append("）").append(System.currentTimeMillis() - ts).append("(ms)")
						.toString());
		}

		@Override
		public String toString() {
			return AbstractPageDi.this.toString();
		}

	}

	/**
	 * Collects loaded elements for one page; init must run before add, because add writes into the
	 * array that init creates.
	 */
	public static class PageLoadImpl<E> implements PageLoad<E> {
		SimpleArray<E> m_Elements;
		final String m_Id;

		public PageLoadImpl(String id) {
			m_Id = id;
		}

		@Override
		public int getSize() {
			return 0;
		}

		@Override
		public String getId() {
			return m_Id;
		}

		public SimpleArray<E> getElements() {
			return m_Elements;
		}

		@Override
		public void add(String preId, long position, int size) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void add(E element) {
			m_Elements.add(element);
		}

		@Override
		public void init(int type, int size) {
			m_Elements = new SimpleArray<E>(size);
		}

		@Override
		public String getArrayName() {
			return "";
		}

	}
}
