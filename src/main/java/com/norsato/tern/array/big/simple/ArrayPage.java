/*
 * Holds one leaf page of a paged big array as a copy-on-write element list indexed relative to the
 * page's position. The list reports size changes, dirtiness and overflow to the page's PageDi, so
 * the parent node repositions siblings and splits full pages; split and flush serve that node.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.array.ext.CowArray;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.util.Cleanable;

import java.util.List;

public class ArrayPage<E> extends AbstractPage<E> {

	protected final CowArray<E> m_Elements;

	public ArrayPage(final PageDi<E> di, final String id) {
		this(di, id, 0L, null);
	}

	@SuppressWarnings("unchecked")
	public ArrayPage(final PageDi<E> di, final String id, final long position, final SimpleArray<E> array) {
		super(di, id, position);
		m_Elements = new CowArray<E>(di.getLockedWrite()) {
			// The page is split through paging; index minus (real position minus position), the
			// new page's parent start, is the parent-relative index that add expects.
			protected void overfull(final int pos, E element) {
				//调用paging分页，并把元素加入应该位于的页
				final long index = getRealPosition() + pos;
				Page<E> page = m_PageDi.paging(ArrayPage.this, pos);
				page.add(index - (page.getRealPosition() - page.getPosition()), element);
			}

			protected void resized(final int resized) {
				m_PageDi.resized(ArrayPage.this, resized);
			}

			public void dirty() {
				ArrayPage.this.dirty();
			}

			@Override
			public int maxSize() {
				return m_PageDi.getPageMaxSize();
			}
		};
		if (array != null && array.size() > 0) {
			final int size = array.size();
			m_Elements.attach(array.detach(), size);
		}
	}

	@Override
	public void clear() {
		m_Elements.removeAll();
	}

	/**
	 * Narrowed to int, matching the list's own indexes.
	 */
	protected final int getRelativeIndex(final long index) {
		return (int) (index - getPosition());
	}

	@Override
	public void add(final long index, final E vol) {
		m_Elements.add(getRelativeIndex(index), vol);
		lastAccess();
	}

	@Override
	public E get(final long index) {
		lastAccess();
		return m_Elements.get(getRelativeIndex(index));
	}

	@Override
	public E remove(final long index) {
		lastAccess();
		return m_Elements.remove(getRelativeIndex(index));
	}

	@Override
	public E set(final long index, final E vol) {
		lastAccess();
		return m_Elements.set(getRelativeIndex(index), vol);
	}

	@Override
	public E update(final long index, final E vol) {
		lastAccess();
		return m_Elements.update(getRelativeIndex(index), vol);
	}

	@Override
	public long size() {
		return m_Elements.size();
	}

	@Override
	public SplitPage<E> split(final PageDi<E> di, int pos) {
		// 在数组末尾分页时保留本页，另起一个空白页
		if (getRealPosition() > 0 && pos + getRealPosition() >= m_PageDi.size()) {
			final ArrayPage<E> page2 = new ArrayPage<E>(di, null, getPosition() + pos, null);
			return new SplitPage<E>(this, page2);
		}
		pos = calcSplitPosition(pos, (int) size());
		long bigArrayPos = getPosition();
		final ArrayPage<E> page1 = new ArrayPage<E>(di, null, getPosition(), m_Elements.subArray(0, pos));
		bigArrayPos += pos;
		final ArrayPage<E> page2 = new ArrayPage<E>(di, null, bigArrayPos, m_Elements.subArray(pos, m_Elements.size()));
		page1.setDirty();
		page2.setDirty();
		m_Elements.detach();
		return new SplitPage<E>(page1, page2);
	}

	/**
	 * Half-open: the index one past the end is outside, while locationPage accepts it so appends
	 * land here.
	 */
	public Page<E> getPage(final long index) {
		long pos = index - getPosition();
		if (pos < 0 || pos >= size()) {
			return null;
		}
		return this;
	}

	public Page<E> locationPage(final long index) {
		long pos = index - getPosition();
		if (pos < 0 || pos > size()) {
			return null;
		}
		return this;
	}

	public int flush(final ArrayPersister<E> persister) {
		if (isDirty()) {
			setId(persister.savePage(this));
			setClean();
			return 1;
		} else {
			return 0;
		}
	}

	public void remove(final long index, final long count) {
		lastAccess();
		if (count > m_Elements.size()) {
			throw new IndexOutOfBoundsException(index + "^" + count + "/" + m_Elements.size());
		}
		m_Elements.remove(getRelativeIndex(index), (int) count);
	}

	public List<E> getList() {
		return m_Elements.getList();
	}

	/**
	 * Cleans Cleanable elements only when the parent's toBeCleaned agrees.
	 */
	@Override
	public void cleanup() {
		if (m_PageDi.toBeCleaned(this)) {
			for (int i = 0; i < m_Elements.size(); i++) {
				E element = m_Elements.get(i);
				if (element instanceof Cleanable) {
					((Cleanable) element).cleanup();
				}
			}
		}
	}
}
