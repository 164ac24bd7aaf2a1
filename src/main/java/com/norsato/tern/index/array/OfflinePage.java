/*
 * Represents a page whose entries are not loaded, keeping only its id, its position within its
 * PageDi and its entry count. Size, position and the range checks in getPage and locationPage are
 * answered from those fields without loading. Calls that touch entries first ask
 * m_PageDi.loadPage(this) for the loaded page and forward to it. The PageDi, position and size are
 * volatile and can change after construction.
 */
package com.norsato.tern.index.array;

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

	final Page<E> loadedPage() {
		return m_PageDi.loadPage(this);
	}

	@Override
	public void add(long index, E element) {
		loadedPage().add(index, element);
	}

	@Override
	public E get(long index) {
		return loadedPage().get(index);
	}

	@Override
	public E remove(long index) {
		return loadedPage().remove(index);
	}

	@Override
	public E set(long index, E element) {
		return loadedPage().set(index, element);
	}

	@Override
	public long size() {
		return m_Size;
	}

	@Override
	public void clear() {
		// A page larger than the PageDi's page max size is loaded and cleared for real; a smaller
		// one only zeroes m_Size and reports itself dirty to the PageDi, so with max 1000 a size
		// of 400 is never loaded.
		if (m_Size > getPageDi().getPageMaxSize()) {
			loadedPage().clear();
		} else {
			m_Size = 0;
			getPageDi().dirty(this);
			return;
		}
		m_Size = 0;
	}

	@Override
	public String getId() {
		return m_Id;
	}

	@Override
	public long getPosition() {
		return m_Position;
	}

	public boolean isDirty() {
		return false;
	}

	/* 没有引发脏标志，只是一个内部调整 */
	@Override
	public void setPosition(long position) {
		m_Position = position;
	}

	@Override
	public Page<E> getPage(long index) {
		long idx = index - getPosition();
		// Half-open test: with position 100 and size 50, indexes 100 to 149 return this and 150
		// returns null.
		return (idx >= 0 && idx < size()) ? this : null;
	}

	@Override
	public Page<E> locationPage(long index) {
		long idx = index - getPosition();
		// The end is inclusive here, so in the same example index 150, the slot just past the last
		// entry, still returns this page.
		return (idx >= 0 && idx <= size()) ? this : null;
	}

	@Override
	public SplitPage<E> split(PageDi<E> pageDi, int splitPageMaxSize) {
		return loadedPage().split(pageDi, splitPageMaxSize);
	}

	@Override
	public long getRealPosition() {
		// Adds the PageDi's position to this page's own: 100 within a PageDi at 5000 gives 5100.
		return getPosition() + m_PageDi.getPosition();
	}

	@Override
	public void setPageDi(PageDi<E> pageDi) {
		m_PageDi = pageDi;
	}

	@Override
	public String toString() {
		// Renders as id(position^size), e.g. "p(100^50)".
		return m_Id + '(' + getPosition() + '^' + size() + ')';
	}

	@Override
	public String getArrayName() {
		return m_PageDi.getArrayName();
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
		// The id is generated by the PageDi, not taken from m_Id.
		return m_PageDi.genPageId(this);
	}

	@Override
	public void dirty() {
		// Unlike the small-page branch of clear, marking dirty here loads the page first.
		loadedPage().dirty();
	}

	@Override
	public void remove(long from, long many) {
		loadedPage().remove(from, many);
	}

	@Override
	public int getPageTotal() {
		return 0;
	}

	@Override
	public void cleanup() {
	}

}
