/*
 * Holds a page's elements in memory in a copy-on-write array bound to the PageDi write lock, and
 * turns absolute indexes into offsets from the page position. The array's hooks tie it back to the
 * page: its size limit comes from the PageDi, a size change is reported through PageDi.resized,
 * and marking the array dirty marks the page. When the array is full, overfull keeps the size
 * unchanged instead of starting a new page, and split returns null. Pages are built from a
 * persister through load and written back by flush.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.ext.CowArray;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.ComparatorExt;

import java.util.Comparator;

/**
 * 旋转页面<br>
 * 旋转页面与普通页面的区别是允许存储的元素超出设定是会旋转重新计算索引，并非新页<br>
 * 
 */
public class RotatePage<E> extends AbstractPage<E> {

	protected final CowArray<E> m_Elements;

	public RotatePage(PageDi<E> pageDi, String id) {
		this(pageDi, id, 0, null);
	}

	public RotatePage(PageDi<E> pageDi, String id, long position, Array<E> elements) {
		super(pageDi, id, position);
		m_Elements = new CowArray<E>(pageDi.getLockedWrite()) {

			// Called when the array is full. An insert at 0 overwrites slot 0. Any other insert
			// drops the oldest element (slot 0) and shifts the earlier ones left. For example,
			// with size 4 and relativeIndex 2, old slot 1 moves to 0, e is placed at 1, and
			// slots 2 and 3 stay.
			protected void overfull(int relativeIndex, E e) {
				if (relativeIndex == 0) {
					unsafeSet(relativeIndex, e);
				} else {
					Object[] preElements = allocate(size());
					// Appending at the end shifts everything left by one and puts e in the last
					// slot; the second copy is then empty.
					relativeIndex--;
					System.arraycopy(m_Elements, 1, preElements, 0, relativeIndex);
					System.arraycopy(m_Elements, relativeIndex + 1, preElements, relativeIndex + 1, size() - relativeIndex - 1);
					preElements[relativeIndex] = e;
					effect((E[]) preElements, preElements.length);
				}
			}

			protected void resized(int newSize) {
				RotatePage.this.m_PageDi.resized(RotatePage.this, newSize);
			}

			public void dirty() {
				RotatePage.this.dirty();
			}

			public int maxSize() {
				return RotatePage.this.m_PageDi.getPageMaxSize();
			}

		};
		// A SimpleArray is handed to attach, any other non-empty Array goes through addAll, and
		// null or empty input leaves the page empty.
		if (elements != null && elements.size() > 0) {
			if (elements instanceof SimpleArray) {
				m_Elements.attach((SimpleArray<E>) elements);
			} else {
				m_Elements.addAll(elements);
			}
		}
	}

	public void clear() {
		m_Elements.removeAll();
		lastAccess();
	}

	/**
	 * Offset from the page position, narrowed to int: with position 1000, index 1005 gives 5.
	 * Indexes must lie within int range of the position.
	 */
	final protected int getRelativeIndex(final long index) {
		return (int) (index - getPosition());
	}

	public void add(long index, E value) {
		m_Elements.add(getRelativeIndex(index), value);
		lastAccess();
	}

	public E get(long index) {
		lastAccess();
		return m_Elements.get(getRelativeIndex(index));
	}

	public E remove(long index) {
		lastAccess();
		return m_Elements.remove(getRelativeIndex(index));
	}

	public E set(long index, E value) {
		lastAccess();
		return m_Elements.set(getRelativeIndex(index), value);
	}

	public E update(long index, E value) {
		return set(index, value);
	}

	public long size() {
		return m_Elements.size();
	}

	public SplitPage<E> split(PageDi<E> pageFactory, int breakPos) {
		return null;
	}

	public Page<E> getPage(long index) {
		long pos = index - getPosition();
		if (pos >= 0 && pos < size()) {
			return this;
		}
		return null;
	}

	public Page<E> locationPage(long btPos) {
		long pos = btPos - getPosition();
		if (pos >= 0 && pos <= size()) {
			return this;
		}
		return null;
	}

	public long rangeSize() {
		return size();
	}

	public void add(E element) {
		add(size(), element);
	}

	public <K> int binarySearch(ComparatorExt<? super E, K> c, K val) {
		lastAccess();
		return m_Elements.binarySearch(c, val);
	}

	public void sort(Comparator<? super E> c) {
		m_Elements.sort(c);
		lastAccess();
	}

	/**
	 * Writes the page only when it is dirty. The id returned by savePage replaces the current one
	 * before the page is marked clean, and the result counts written pages, 1 or 0.
	 */
	public int flush(ArrayPersister<E> persist) {
		if (isDirty()) {
			setId(persist.savePage(this));
			setClean();
			return 1;
		} else {
			return 0;
		}
	}

	public boolean replace(E oldValue, E newValue) {
		lastAccess();
		return m_Elements.replace(oldValue, newValue);
	}

	public void remove(long fromIndex, long count) {
		lastAccess();
		// count is checked against the page's element count. The message joins start and count
		// with '^', giving for example "10^5/3" when 5 elements are asked of a page of 3.
		if (count > m_Elements.size()) {
			throw new IndexOutOfBoundsException(new StringBuilder().append(fromIndex).append(VERSION_SPEARATOR).append(count).append("/").append(m_Elements.size()).toString());
		}
		m_Elements.remove(getRelativeIndex(fromIndex), (int) count);
	}

	public void cleanup() {

		// Element cleanup runs only when the PageDi says this page is to be cleaned, and then
		// touches only elements that implement Cleanable.
		if (m_PageDi.toBeCleaned(this)) {
			for (int i = 0; i < m_Elements.size(); i++) {
				E element = m_Elements.get(i);
				if (element instanceof Cleanable) {
					((Cleanable) element).cleanup();
				}
			}
		}

	}

	/**
	 * 加载页面
	 * 
	 * @param di
	 * @param id
	 * @return
	 */
	static public <E> RotatePage<E> load(AbstractPageDi<E> di, String id) {
		// The loader is filled with the persisted content for the id, and the new page is always
		// built at position 0 from its elements.
		AbstractPageDi.PageLoadImpl<E> pl = new AbstractPageDi.PageLoadImpl<E>(id);
		di.getPersister().loadPage(pl);
		RotatePage<E> page = new RotatePage<E>(di, id, 0, pl.getElements());
		return page;
	}

}
