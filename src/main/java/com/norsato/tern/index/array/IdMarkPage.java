/*
 * Page.Offline that carries only an id. Every read answers null or 0, most writes are ignored, and
 * set and both remove forms throw UnsupportedException. The id is the only value it reports,
 * through getId, genId and toString, and setId may replace it.
 */
package com.norsato.tern.index.array;

import com.norsato.tern.exception.UnsupportedException;

/**
 * 此页面只有id信息，不可用作真正使用。
 * 
 */
public class IdMarkPage<E> implements Page.Offline<E> {

	/**
	 * Volatile so an id replaced through setId on one thread is seen by other threads calling
	 * getId or genId.
	 */
	protected volatile String m_Id;

	public IdMarkPage(String id) {
		m_Id = id;
	}

	public void setId(String id) {
		m_Id = id;
	}

	@Override
	public void add(long index, E element) {
	}

	@Override
	public void clear() {
	}

	@Override
	public E get(long index) {
		return null;
	}

	@Override
	public Page<E> getPage(long index) {
		return null;
	}

	@Override
	public Page<E> locationPage(long index) {
		return null;
	}

	@Override
	public long getPosition() {
		return 0;
	}

	@Override
	public long getRealPosition() {
		return 0;
	}

	@Override
	public String getId() {
		return m_Id;
	}

	@Override
	public void setPosition(long position) {
	}

	@Override
	public long size() {
		return 0;
	}

	@Override
	public E remove(long index) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public E set(long index, E element) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public SplitPage<E> split(PageDi<E> pageDi, int splitPageMaxSize) {
		// Returns null instead of a SplitPage.
		return null;
	}

	@Override
	public String toString() {
		return m_Id;
	}

	@Override
	public void setPageDi(PageDi<E> pageDi) {
	}

	@Override
	public String getArrayName() {
		return "";
	}

	@Override
	public boolean offlineOnIdle(int interval) {
		return true;
	}

	@Override
	public int flush(ArrayPersister<E> arrayPersister) {
		return 0;
	}

	@Override
	public String genId() {
		return m_Id;
	}

	@Override
	public void dirty() {
	}

	@Override
	public void remove(long from, long many) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public int getPageTotal() {
		return 0;
	}

	@Override
	public void cleanup() {
	}
}
