/*
 * Keeps an inner node of a paged big array: an ordered list of child pages, each placed at a
 * position relative to this node, plus their total size. Element calls subtract this node's
 * position, binary-search the child covering the result and pass that relative index down, so each
 * level removes one offset. Children are wired to the inner NodePageDi, so their resize, dirty,
 * split, load and offline callbacks land here. onResized keeps sibling positions contiguous and
 * forwards size changes to the parent through m_PageDi.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.array.ext.CowArray;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.exception.DataAccessException;
import com.norsato.tern.util.ComparatorExt;
import com.norsato.tern.util.Misc;

import java.util.concurrent.locks.Lock;

public class ArrayNodePage<E> extends AbstractPage<E> {
	/**
	 * Sum of the children's sizes; clear and split set it to 0, and onResized ignores callbacks
	 * while it is 0.
	 */
	protected volatile long m_Size;
	/**
	 * Children in position order; the binary searches rely on each position equalling the previous
	 * position plus its size, e.g. sizes 3,5,2 give positions 0,3,8.
	 */
	protected final CowArray<Page<E>> m_Pages;
	/**
	 * Given to every child as its PageDi, so child callbacks come back to this node rather than to
	 * the parent.
	 */
	protected final PageDi<E> m_NodePageDi = new NodePageDi();

	/**
	 * Finds the child by exact start with COMPARATOR_INDEX, checks identity, adds resized to
	 * m_Size and rewrites the positions of all later siblings from the child's new end. E.g. sizes
	 * 3,5 at 0,3 where the first grows by 2: m_Size 8 becomes 10 and the second moves to 5. A
	 * child that shrank to 0 is then dropped.
	 */
	protected void onResized(final Page<E> page, final long resized) {
		if (0L == m_Size) {
			_Logger.info("当size为0时忽略resized：" + this);
			return;
		}
		int idx = m_Pages.binarySearch(COMPARATOR_INDEX, page.getPosition());
		if (idx >= 0 && m_Pages.get(idx) == page) {
			m_Size += resized;
			long pos = page.getPosition() + page.size();
			for (int i = idx + 1; i < m_Pages.size(); i++) {
				final Page<E> p = m_Pages.get(i);
				p.setPosition(pos);
				pos += p.size();
			}
			m_PageDi.resized(this, resized);
			if (0L == page.size()) {
				m_PageDi.dirty(page);
				m_Pages.remove(idx);
			}
			setDirty();
			if (m_PageDi != null) {
				m_PageDi.dirty(this);
			}
		} else {
			if (0L == page.size()) {//在len应为0时直接返回
				return;
			}
			throw new IndexOutOfBoundsException(page + " not in pages: " + getPosition() + "~" + size());
		}
	}

	/**
	 * Gives a node a size without children; m_Size is set after delegation because the other
	 * constructor computes it from attached children.
	 */
	public ArrayNodePage(final PageDi<E> di, final String id, final long size) {
		this(di, id, 0L, null);
		this.m_Size = size;
	}

	/**
	 * Takes over array's storage (detached from the source), renumbers the children from 0 in list
	 * order and rewires each to NodePageDi; m_Size ends as their total.
	 */
	public ArrayNodePage(final PageDi<E> di, final String id, final long position, final SimpleArray<Page<E>> array) {
		super(di, id, position);
		m_Pages = new CowArray<Page<E>>(di.getLockedWrite()) {

			@Override
			public void dirty() {
				ArrayNodePage.this.dirty();
			}

			@Override
			public int maxSize() {
				return m_PageDi.getPageMaxSize();
			}
		};
		if (array != null && array.size() > 0) {
			final int size = array.size();
			m_Pages.attach(array.detach(), size);
			for (int i = 0; i < size; i++) {
				final Page<E> page = m_Pages.get(i);
				page.setPosition(m_Size);
				page.setPageDi(m_NodePageDi);
				m_Size += page.size();
			}
		}
	}

	@Override
	public void setPosition(final long position) {
		m_Position = position;
	}

	@Override
	public String getId() {
		return m_Id;
	}

	@Override
	public long getPosition() {
		return m_Position;
	}

	@Override
	public void clear() {
		// m_Size is zeroed first, so resize callbacks raised while children clear reach onResized
		// at size 0 and are ignored; the parent then gets a single -resized report.
		final long resized = m_Size;
		m_Size = 0;
		for (int i = m_Pages.size() - 1; i >= 0; i--) {
			final Page<E> page = m_Pages.get(i);
			page.clear();
		}
		m_Pages.removeAll();
		this.setDirty();
		m_PageDi.resized(this, -resized);
	}

	@Override
	public void add(final long index, E vol) {
		final long pos = index - getPosition();
		final Page<E> page = locationPageRelative(pos);
		if (page == null) {
			throw arrayIndexOutOfBoundsException(index);
		}
		page.add(pos, vol);
	}

	private ArrayIndexOutOfBoundsException arrayIndexOutOfBoundsException(final long index) {
		return new ArrayIndexOutOfBoundsException("Array index out of range: " + index +
				'/' + this.getPosition() + "->" + this.size());
	}

	@Override
	public E get(final long index) {
		final long pos = index - getPosition();
		final Page<E> page = getPageRelative(pos);
		if (page == null) {
			throw arrayIndexOutOfBoundsException(index);
		}
		return page.get(pos);
	}

	@Override
	public E remove(final long index) {
		final long pos = index - getPosition();
		final Page<E> page = getPageRelative(pos);
		if (page == null) {
			throw arrayIndexOutOfBoundsException(index);
		}
		return page.remove(pos);
	}

	@Override
	public E set(final long index, E vol) {
		final long pos = index - getPosition();
		final Page<E> page = getPageRelative(pos);
		if (page == null) {
			throw arrayIndexOutOfBoundsException(index);
		}
		return page.set(pos, vol);
	}

	@Override
	public E update(final long index, final E vol) {
		final long pos = index - getPosition();
		final Page<E> page = getPageRelative(pos);
		if (page == null) {
			throw arrayIndexOutOfBoundsException(index);
		}
		return page.update(pos, vol);
	}

	@Override
	public long size() {
		return m_Size;
	}

	@Override
	public SplitPage<E> split(final PageDi<E> di, int pos) {
		pos = ArrayPage.calcSplitPosition(pos, m_Pages.size());
		long bigArrayPos = getPosition();
		final ArrayNodePage<E> page1 = new ArrayNodePage<E>(di, null, getPosition(), m_Pages.subArray(0, pos));
		bigArrayPos += page1.size();
		final ArrayNodePage<E> page2 = new ArrayNodePage<E>(di, null, bigArrayPos, m_Pages.subArray(pos, m_Pages.size()));
		page1.setDirty();
		page2.setDirty();
		m_Pages.detach();
		m_Size = 0;
		return new SplitPage<E>(page1, page2);
	}

	/**
	 * Descends to the leaf holding index through the child covering pos under COMPARATOR_GET. With
	 * no match, the children and stack are logged, _MarkCleanup goes to toBeCleaned and null is
	 * returned.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Page<E> getPage(final long index) {
		final long pos = index - getPosition();
		if (pos < 0 || pos > size()) {
			return null;
		}
		int idx = m_Pages.binarySearch(COMPARATOR_GET, pos);
		if (idx >= 0) {
			return m_Pages.get(idx).getPage(pos);
		}
		if (_Logger.isWarnEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("（取）定位页异常：").append(pos).append('/').append(size()).append('\n');
			for (int i = 0; i < m_Pages.size(); i++) {
				sb.append(m_Pages.get(i)).append(';');
			}
			sb.append('\n');
			Misc.printStackTrace(Thread.currentThread(), sb);
			_Logger.warn(sb.toString());
		}
		if (_Logger.isDebugEnabled()) {
			idx = m_Pages.binarySearch(COMPARATOR_GET, pos);
		}
		m_PageDi.toBeCleaned((Page) _MarkCleanup);
		/*由定位页开始通知整个向上的树之丧失定位*/
		return null;
	}

	/**
	 * Same lookup as getPage, but stops at the direct child and records an access on this node.
	 */
	Page<E> getPageRelative(final long pos) {
		if (pos < 0 || pos > size()) {
			return null;
		}
		int idx = m_Pages.binarySearch(COMPARATOR_GET, pos);
		if (idx >= 0) {
			lastAccess();
			return m_Pages.get(idx);
		}
		if (_Logger.isWarnEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("（取）定位页异常：").append(pos).append('/').append(size()).append('\n');
			for (int i = 0; i < m_Pages.size(); i++) {
				sb.append(m_Pages.get(i)).append(';');
			}
			sb.append('\n');
			Misc.printStackTrace(Thread.currentThread(), sb);
			_Logger.warn(sb.toString());
		}
		if (_Logger.isDebugEnabled()) {
			idx = m_Pages.binarySearch(COMPARATOR_GET, pos);
		}
		m_PageDi.toBeCleaned((Page) _MarkCleanup);
		/*由定位页开始通知整个向上的树之丧失定位*/
		return null;
	}

	/**
	 * Uses COMPARATOR_ADD, so an index equal to a child's end still finds that child; this is the
	 * lookup for insertion.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Page<E> locationPage(final long index) {
		final long pos = index - getPosition();
		if (pos < 0 || pos > size()) {
			return null;
		}
		int idx = m_Pages.binarySearch(COMPARATOR_ADD, pos);
		if (idx >= 0) {
			return m_Pages.get(idx).locationPage(pos);
		}
		if (_Logger.isWarnEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("（加）定位页异常：").append(pos).append('/').append(size()).append('\n');
			for (int i = 0; i < m_Pages.size(); i++) {
				sb.append(m_Pages.get(i)).append(';');
			}
			sb.append('\n');
			Misc.printStackTrace(Thread.currentThread(), sb);
			_Logger.warn(sb.toString());
		}
		if (_Logger.isDebugEnabled()) {
			idx = m_Pages.binarySearch(COMPARATOR_ADD, pos);
		}
		m_PageDi.toBeCleaned((Page) _MarkCleanup);
		/*由定位页开始通知整个向上的树之丧失定位*/
		return null;
	}

	Page<E> locationPageRelative(final long pos) {
		if (pos < 0 || pos > size()) {
			return null;
		}
		int idx = m_Pages.binarySearch(COMPARATOR_ADD, pos);
		if (idx >= 0) {
			lastAccess();
			return m_Pages.get(idx);
		}
		if (_Logger.isWarnEnabled()) {
			StringBuilder sb = new StringBuilder();
			sb.append("（加）定位页异常：").append(pos).append('/').append(size()).append('\n');
			for (int i = 0; i < m_Pages.size(); i++) {
				sb.append(m_Pages.get(i)).append(';');
			}
			sb.append('\n');
			Misc.printStackTrace(Thread.currentThread(), sb);
			_Logger.warn(sb.toString());
		}
		if (_Logger.isDebugEnabled()) {
			idx = m_Pages.binarySearch(COMPARATOR_ADD, pos);
		}
		m_PageDi.toBeCleaned((Page) _MarkCleanup);
		/*由定位页开始通知整个向上的树之丧失定位*/
		return null;
	}

	/**
	 * Splits child page at pos (relative to the child) and returns the half that should take pos.
	 * If this node already holds the maximum child count, the parent pages this node instead and
	 * the target is looked up again by absolute index, since the child may now sit under another
	 * node. E.g. page1 of size 5 and pos 5 returns page2.
	 */
	public Page<E> splitPage(final Page<E> page, final int pos) {
		if (m_Pages.size() >= m_PageDi.getPageMaxSize()) {
			//调用_PageDi的page.paging并返回应该位于的页给调用方
			final long index = page.getRealPosition() + pos;
			final int idx = m_Pages.indexOf(page);
			m_PageDi.paging(this, idx);
			final Page<E> ret = m_PageDi.locationPage(index);
			return ret;
		}
		final SplitPage<E> pages = page.split(m_NodePageDi, pos);
		// An empty list has no entry to replace, so both halves are inserted at 0.
		if (m_Pages.size() == 0) {
			m_Pages.add(0, pages.page1, pages.page2);
		} else {
			final int idx = m_Pages.indexOf(page);
			m_Pages.replace(idx, pages.page1, pages.page2);
		}
		m_PageDi.dirty(pages.page1);
		m_PageDi.dirty(pages.page2);
		m_PageDi.dirty(page);
		return pos >= pages.page1.size() ? pages.page2 : pages.page1;
	}

	/**
	 * Exact start match for onResized; an IdMarkPage at position 0 never matches key 0.
	 */
	final static ComparatorExt<Page<?>, Long> COMPARATOR_INDEX = new ComparatorExt<Page<?>, Long>() {
		public int compareTo(final Page<?> element, final Long key) {
			final long pos1 = element.getPosition();
			final long pos2 = key;
			if (pos2 == pos1 && (0 != pos2 || !(element instanceof IdMarkPage))) {
				return 0;
			} else {
				return pos1 > pos2 ? 1 : -1;
			}
		}

		public int compare(Page<?> o1, Page<?> o2) {
			throw new UnsupportedOperationException();
		}
	};
	/**
	 * Matches the half-open range [position, position+size): children at 0 (size 3) and 3 (size 2)
	 * send key 3 to the second.
	 */
	final static ComparatorExt<Page<?>, Long> COMPARATOR_GET = new ComparatorExt<Page<?>, Long>() {
		public int compareTo(final Page<?> element, final Long key) {
			final long pos2 = key;
			final long pos1 = element.getPosition();
			if (pos2 >= pos1 && pos2 < pos1 + element.size()) {
				return 0;
			} else {
				return pos1 > pos2 ? 1 : -1;
			}
		}

		public int compare(Page<?> o1, Page<?> o2) {
			throw new UnsupportedOperationException();
		}
	};
	/**
	 * Matches the closed range [position, position+size], so an index at a child's end still finds
	 * it; an IdMarkPage at position 0 is never matched.
	 */
	final static ComparatorExt<Page<?>, Long> COMPARATOR_ADD = new ComparatorExt<Page<?>, Long>() {
		public int compareTo(final Page<?> element, final Long key) {
			final long pos2 = key;
			final long pos1 = element.getPosition();
			if (pos2 >= pos1 && pos2 <= pos1 + element.size() && (0 != pos1 || !(element instanceof IdMarkPage))) {
				return 0;
			} else {
				return pos1 + element.size() > pos2 ? 1 : -1;
			}
		}

		public int compare(Page<?> o1, Page<?> o2) {
			throw new UnsupportedOperationException();
		}
	};

	/**
	 * Absolute start: the parent's absolute position plus this node's relative one.
	 */
	@Override
	public long getRealPosition() {
		return m_PageDi.getPosition() + getPosition();
	}

	public int getPageCount() {
		return m_Pages.size();
	}

	public Page<E> getChildPage(int idx) {
		return m_Pages.get(idx);
	}

	public void addChildPage(int index, Page<E> page) {
		m_Pages.add(index, page);
	}

	/**
	 * Every child is asked, even after one refuses; only when all agree is the base check used.
	 */
	@Override
	public boolean offlineOnIdle(final int seconds) {
		int offlines = 0;
		for (int i = m_Pages.size() - 1; i >= 0; i--) {
			final Page<E> page = m_Pages.get(i);
			if (page.offlineOnIdle(seconds)) {
				offlines++;
			}
		}
		if (offlines < m_Pages.size()) {
			return false;
		}
		return super.offlineOnIdle(seconds);
	}

	@Override
	public int flush(final ArrayPersister<E> persister) {
		if (!isDirty()) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < m_Pages.size(); i++) {
			final Page<E> page = m_Pages.get(i);
			count += page.flush(persister);
		}
		setId(persister.savePage(this));
		setClean();
		return count + 1;
	}

	@Override
	public int getPageTotal() {
		int count = super.getPageTotal();
		for (int i = 0; i < m_Pages.size(); i++) {
			final Page<E> page = m_Pages.get(i);
			count += page.getPageTotal();
		}
		return count;
	}

	/**
	 * Like flush, but idMark first gets an id from the parent's genPageId.
	 */
	public int flushAsSuper(final ArrayPersister<E> persister, final IdMarkPage<E> idMark) {
		if (!isDirty()) {
			return 0;
		}
		int count = 0;
		for (int i = 0; i < m_Pages.size(); i++) {
			final Page<E> page = m_Pages.get(i);
			count += page.flush(persister);
		}
		idMark.setId(m_PageDi.genPageId(idMark));
		setId(persister.savePage(this));
		setClean();
		return count + 1;
	}

	/**
	 * pos is never advanced: each child removal relies on onResized shifting later children down.
	 * E.g. children [0,3) and [3,8), pos 2, count 4: the first loses 1, the second moves to 2 and
	 * loses 3.
	 */
	public void remove(final long index, long count) {
		if (count > size()) {
			throw new IndexOutOfBoundsException(index + "^" + count + "/" + size());
		} else if (this.getPosition() == index && this.size() == count) {
			this.clear();
			return;
		}
		final long pos = index - getPosition();
		while (true) {
			final Page<E> page = getPageRelative(pos);
			if (page == null) {
				throw arrayIndexOutOfBoundsException(index);
			}
			final long avail = page.getPosition() + page.size() - pos;
			if (count <= avail) {
				page.remove(pos, count);
				break;
			}
			count -= avail;
			page.remove(pos, avail);
		}
	}

	@Override
	public void cleanup() {
		for (int i = 0; i < m_Pages.size(); i++) {
			final Page<E> page = m_Pages.get(i);
			page.cleanup();
		}
	}

	/**
	 * Swaps each idle child for an OfflinePage keeping its id, position and size, without marking
	 * this node dirty; true only when every child is offline and this node is clean.
	 */
	boolean offline() {
		int size = m_Pages.size();
		for (int i = size - 1; i >= 0; i--) {
			final Page<E> page = m_Pages.get(i);
			if (page instanceof Page.Offline) {
				size--;
			} else {
				if (page.offlineOnIdle(-1)) {
					final Page<E> offline = new OfflinePage<E>(m_NodePageDi, page.getId(), page.getPosition(), page.size());
					m_Pages.withoutDirtySet(i, offline);
					size--;
				}
			}
		}
		if (size == 0 && !isDirty()) {
			return true;
		}
		return false;
	}

	/**
	 * dirty, paging and resized act on this node, and getPosition returns its absolute position so
	 * a child's getRealPosition adds up; the rest goes to the parent.
	 */
	class NodePageDi implements PageDi<E> {
		NodePageDi() {
		}

		@Override
		public void dirty(Page<E> page) {
			ArrayNodePage.this.dirty();
		}

		@Override
		public Lock getLockedWrite() {
			return m_LockedWrite;
		}

		@Override
		public int getPageMaxSize() {
			return m_PageDi.getPageMaxSize();
		}

		@Override
		public Page<E> loadPage(OfflinePage<E> offline) {
			Page<E> page = m_PageDi.loadPage(offline);
			if (offline.getPageDi() == this) {//否则，支线已断，此时不能将脱机页替换为新page
				final long pos = offline.getPosition();
				int i = m_Pages.binarySearch(COMPARATOR_GET, pos);
				if (i >= 0) {
					final Page<E> check = m_Pages.get(i);
					if (check == offline) {
						page.setPageDi(m_NodePageDi);
						m_Pages.withoutDirtySet(i, page);
						offline = null;
					}
				}
				if (offline != null) {
					throw new DataAccessException("加载的脱机页（由于未能定位）不能替换到：" + page);
				}
			}
			return page;
		}

		@Override
		public Page<E> paging(Page<E> page, int pos) {
			return splitPage(page, pos);
		}

		@Override
		public void resized(final Page<E> page, final long resized) {
			onResized(page, resized);
		}

		@Override
		public long getPosition() {
			return getRealPosition();
		}

		@Override
		public Page<E> locationPage(long index) {
			return m_PageDi.locationPage(index);
		}

		@Override
		public String getArrayName() {
			return m_PageDi.getArrayName();
		}

		/**
		 * Replaces page with a placeholder only if found at its position and identical; otherwise
		 * logs and returns false.
		 */
		@Override
		public boolean offlinePage(Page<E> page) {
			final long pos = page.getPosition();
			int i = m_Pages.binarySearch(COMPARATOR_GET, pos);
			if (i >= 0) {
				final Page<E> check = m_Pages.get(i);
				if (check == page) {
					final Page<E> offline = new OfflinePage<E>(this, page.getId(), page.getPosition(), page.size());
					m_Pages.withoutDirtySet(i, offline);
					if (_Logger.isTraceEnabled()) {
						_Logger.trace("脱机页：" + page);
					}
					return true;
				}
			}
			_Logger.warn("页（由于未能定位）不能脱机：" + page);
			return false;
		}

		@Override
		public long size() {
			return m_PageDi.size();
		}

		@Override
		public String genPageId(Page<E> page) {
			return m_PageDi.genPageId(page);
		}

		@Override
		public boolean isSuperPage(Page<E> page) {
			return false;
		}

		@Override
		public int getIdelTimeout() {
			return m_PageDi.getIdelTimeout();
		}

		@Override
		public boolean toBeCleaned(Page<E> page) {
			return m_PageDi.toBeCleaned(page);
		}
	}
}
