/*
 * Wraps a page whose elements are not in memory, keeping only its id, position and size plus the
 * PageDi that can bring it back. Element operations, split, dirty and ranged remove each call
 * load(), which asks m_PageDi.loadPage for the real page and forwards the call to it. No loaded
 * page is kept here, so every such call goes back to the PageDi. size, getPage and locationPage
 * answer from the stored fields alone.
 */
package com.norsato.tern.array.big.simple;

/**
 * 离线页面<br>
 * 包裹延后加载的页面
 * 
 */
public class OfflinePage<E> implements Page.Offline<E> {

	protected volatile PageDi<E> m_PageDi;
	protected volatile long m_Position;
	protected final String m_Id;
	protected volatile long m_Size;

	public OfflinePage(PageDi<E> pageDi, String id, long position, long size) {
		m_Id = id;
		m_PageDi = pageDi;
		m_Size = size;
		m_Position = position;
	}

	public PageDi<E> getPageDi() {
		return m_PageDi;
	}

	/**
	 * Times the load only when trace logging is on; otherwise t stays 0 and the later check skips.
	 * Only loads slower than 10 ms are logged.
	 */
	final Page<E> load() {
		long t = 0;
		if (_Logger.isTraceEnabled()) {
			t = System.currentTimeMillis();
		}
		Page<E> page = m_PageDi.loadPage(this);
		if (t > 0) {
			t = System.currentTimeMillis() - t;
			if (t > 10) {
				_Logger.trace(new StringBuilder("load[").append(t).append("] ").append(this).toString());
			}
		}
		return page;
	}

	public void add(long index, E value) {
		load().add(index, value);
	}

	public E get(long index) {
		return load().get(index);
	}

	public E remove(long index) {
		return load().remove(index);
	}

	public E set(long index, E value) {
		return load().set(index, value);
	}

	public E update(long index, E value) {
		return load().update(index, value);
	}

	public long size() {
		return m_Size;
	}

	public void clear() {
		// A page no larger than the PageDi maximum is emptied without loading: its size becomes 0
		// and the PageDi marks it dirty. With a maximum of 4096, a size of 100 loads nothing,
		// while a size of 5000 loads the real page and clears it.
		if (m_Size <= getPageDi().getPageMaxSize()) {
			m_Size = 0;
			getPageDi().dirty(this);
		} else {
			load().clear();
			m_Size = 0;
		}
	}

	public String getId() {
		return m_Id;
	}

	public long getPosition() {
		return m_Position;
	}

	@Override
	public boolean isDirty() {
		return false;
	}

	public void setPosition(long position) {
		m_Position = position;
	}

	public Page<E> getPage(long index) {
		long pos = index - getPosition();
		if (pos >= 0 && pos < size()) {
			return this;
		}
		return null;
	}

	/**
	 * Unlike getPage, the end position counts: with position 100 and size 50, getPage(150) gives
	 * null but locationPage(150) gives this page.
	 */
	public Page<E> locationPage(long btPos) {
		long pos = btPos - getPosition();
		if (pos >= 0 && pos <= size()) {
			return this;
		}
		return null;
	}

	public SplitPage<E> split(PageDi<E> pageFactory, int pos) {
		return load().split(pageFactory, pos);
	}

	public long getRealPosition() {
		return getPosition() + m_PageDi.getPosition();
	}

	public void setPageDi(PageDi<E> pageFactory) {
		m_PageDi = pageFactory;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{id:").append(m_Id);
		sb.append(",pos:").append(getPosition());
		sb.append(",size:").append(size());
		sb.append("}");
		return sb.toString();
	}

	@Override
	public String getArrayName() {
		return m_PageDi.getArrayName();
	}

	@Override
	public boolean offlineOnIdle(int idelTimeout) {
		return true;
	}

	@Override
	public int flush(ArrayPersister<E> persist) {
		return 0;
	}

	@Override
	public String genId() {
		return m_PageDi.genPageId(this);
	}

	@Override
	public void dirty() {
		load().dirty();
	}

	@Override
	public void remove(long fromIndex, long count) {
		load().remove(fromIndex, count);
	}

	@Override
	public int getPageTotal() {
		return 0;
	}

	@Override
	public void cleanup() {
	}

}
