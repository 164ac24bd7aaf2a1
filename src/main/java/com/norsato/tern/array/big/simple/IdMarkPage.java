/*
 * Stands in for a page known only by its id. The id sits in a volatile field that setId may
 * change, and getId, genId and toString all return it. Element reads and position queries answer
 * null, 0 or an empty name. add, clear, dirty and cleanup do nothing, while remove, set and update
 * throw UnsupportedException, so the object carries a name and no data.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.exception.UnsupportedException;

/**
 * ID标记页面<br>
 * 
 */
public class IdMarkPage<E> implements Page.Offline<E> {

	protected volatile String m_Id;

	public IdMarkPage(String id) {
		m_Id = id;
	}

	public void setId(String id) {
		m_Id = id;
	}

	public void add(long index, E value) {
	}

	public void clear() {
	}

	public E get(long index) {
		return null;
	}

	public String getId() {
		return m_Id;
	}

	public Page<E> getPage(long index) {
		return null;
	}

	public long getPosition() {
		return 0;
	}

	public long getRealPosition() {
		return 0;
	}

	public Page<E> locationPage(long position) {
		return null;
	}

	public E remove(long index) {
		throw new UnsupportedException("此功能不支持");
	}

	public E set(long index, E value) {
		throw new UnsupportedException("此功能不支持");
	}

	public E update(long index, E value) {
		throw new UnsupportedException("此功能不支持");
	}

	public void setPageDi(PageDi<E> pageDi) {
	}

	public void setPosition(long newPosition) {
	}

	public long size() {
		return 0;
	}

	public SplitPage<E> split(PageDi<E> pageFactory, int ordinal) {
		return null;
	}

	public String toString() {
		return m_Id;
	}

	public String getArrayName() {
		return "";
	}

	/**
	 * Reports true without doing anything, as there is no content to persist or release.
	 */
	public boolean offlineOnIdle(int idelTimeout) {
		return true;
	}

	public int flush(ArrayPersister<E> persist) {
		return 0;
	}

	public String genId() {
		return m_Id;
	}

	public void dirty() {
	}

	public void remove(long fromIndex, long count) {
		throw new UnsupportedException("此功能不支持");
	}

	@Override
	public int getPageTotal() {
		return 0;
	}

	@Override
	public void cleanup() {
	}

	@Override
	public boolean isDirty() {
		return false;
	}

}
