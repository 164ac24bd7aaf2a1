/*
 * Presents a page of entity keys as a page of entities. All paging, position and count calls are
 * forwarded to the wrapped key page. Each element returned by move, prev or next is fetched from
 * the storage at its latest version. Iteration shares the same cursor because the wrapper is its
 * own iterator.
 */
package com.norsato.tern.storage;

import com.norsato.tern.ResultPage;
import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.ResultPages;

import java.util.Comparator;
import java.util.Iterator;

/**将EntityKey包装为Entity。
 * <p>EntityKey仅仅包括标识结构，而Entity需要从Storage中取内容。
 */
public class ResultKeyWrap implements ResultPage<Entity> {

	final Storage m_Storage;
	final ResultPage<EntityKey> m_ResultPage;

	Entity get(EntityKey key) {
		// Version 0 asks the storage for the newest content of the key, as Storage.getEntity
		// documents.
		return m_Storage.getEntity(key, 0);
	}
	
	/**包装清单中的EntityKey到Entity实例。如果rp为空，则转为空页。
	 * @param rp EntityKey版清单
	 * @param storage 存储体
	 * @return Entity版清单
	 */
	public static ResultPage<Entity> wrap(ResultPage<EntityKey> rp, Storage storage) {
		// An empty key page is replaced by the shared empty page rather than wrapped.
		if (rp.getCount() == 0) return ResultPages.empty();
		return new ResultKeyWrap(rp, storage);
	}

	/**包装清单中的EntityKey到Entity实例。
	 * @param rp EntityKey版清单
	 * @param storage 存储体
	 */
	public ResultKeyWrap(ResultPage<EntityKey> rp, Storage storage) {
		m_ResultPage = rp;
		m_Storage = storage;
	}

	@Override
	public int getCount() {
		return m_ResultPage.getCount();
	}

	@Override
	public int getPage() {
		return m_ResultPage.getPage();
	}

	@Override
	public int getPageCount() {
		return m_ResultPage.getPageCount();
	}

	@Override
	public int getPageSize() {
		return m_ResultPage.getPageSize();
	}

	@Override
	public boolean gotoPage(int page) {
		return m_ResultPage.gotoPage(page);
	}

	@Override
	public boolean hasPrev() {
		return m_ResultPage.hasPrev();
	}

	@Override
	public Entity move(int pos) {
		return get(m_ResultPage.move(pos));
	}

	@Override
	public Entity prev() {
		return get(m_ResultPage.prev());
	}

	@Override
	public void setPageSize(int size) {
		m_ResultPage.setPageSize(size);
	}

	@Override
	public boolean hasNext() {
		return m_ResultPage.hasNext();
	}

	@Override
	public Entity next() {
		return get(m_ResultPage.next());
	}

	@Override
	public void remove() {
		m_ResultPage.remove();
	}

	@Override
	public Iterator<Entity> iterator() {
		// Returning this means iterating consumes the same position that next, prev and move
		// advance.
		return this;
	}

	@Override
	public void sort(Comparator<Entity> c, int limit) {
		// Only the COMPARATOR_TIME marker, matched by identity, can sort. It is translated to
		// Entity.COMPARATOR_TIME on the key page, and any other comparator throws.
		if (COMPARATOR_TIME == c) {
			m_ResultPage.sort(Entity.COMPARATOR_TIME, limit);
		} else {
			throw new UnsupportedException("此功能不支持");
		}
	}

	@Override
	public void setPage(int page) {
		gotoPage(page);
	}

	/**
	 * A marker comparator: compare always throws, so it is only useful as the token that sort
	 * recognizes. Its equals also accepts the String "Entity.COMPARATOR_TIME".
	 */
	public static final Comparator<Entity> COMPARATOR_TIME = new Comparator<Entity>() {
		@Override
		public int compare(Entity o1, Entity o2) {
			throw new UnsupportedException("此功能不支持");
		}
		
		@Override
		public String toString() {
			return "Entity.COMPARATOR_TIME";
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) return true;
			if (obj instanceof String) {
				return toString().equals(obj);
			}
			return false;
		}
	};
}
