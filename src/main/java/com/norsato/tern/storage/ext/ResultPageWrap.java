/*
 * Adapts a page of Entity results to another element type. Paging and cursor calls go straight to
 * the wrapped ResultPage, and each Entity returned is converted by the subclass's get. The wrapper
 * is its own iterator, so iterating moves the wrapped cursor.
 */
package com.norsato.tern.storage.ext;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.storage.Entity;

import java.util.Comparator;
import java.util.Iterator;

public abstract class ResultPageWrap<E> implements ResultPage<E> {
	public ResultPageWrap(ResultPage<Entity> rp) {
		m_ResultPage = rp;
	}

	public int getCount() {
		return m_ResultPage.getCount();
	}

	public int getPage() {
		return m_ResultPage.getPage();
	}

	public int getPageCount() {
		return m_ResultPage.getPageCount();
	}

	public int getPageSize() {
		return m_ResultPage.getPageSize();
	}

	public boolean gotoPage(int page) {
		return m_ResultPage.gotoPage(page);
	}

	public boolean hasPrev() {
		return m_ResultPage.hasPrev();
	}

	/**
	 * Moves the wrapped cursor and converts the Entity found there.
	 */
	public E move(int pos) {
		return get(m_ResultPage.move(pos));
	}

	public E prev() {
		return get(m_ResultPage.prev());
	}

	public void setPageSize(int size) {
		m_ResultPage.setPageSize(size);
	}

	public boolean hasNext() {
		return m_ResultPage.hasNext();
	}

	public E next() {
		return get(m_ResultPage.next());
	}

	public void remove() {
		m_ResultPage.remove();
	}

	public Iterator<E> iterator() {
		return this;
	}

	/**
	 * Subclasses sort through this method with an Entity comparator, because sort on the converted
	 * type always throws.
	 */
	protected void sortInternal(Comparator<Entity> c, int limit) {
		m_ResultPage.sort(c, limit);
	}

	public void sort(Comparator<E> c, int limit) {
		throw new UnsupportedException("此功能不支持");
	}

	protected abstract E get(Entity e);

	final ResultPage<Entity> m_ResultPage;
}
