/*
 * Builds and adapts ResultPage objects. It wraps a list or a single element as a page and reads
 * pages out into Lists, optionally sorted and cut to a limit. It also layers views over an
 * existing page that iterate across pages, run in reverse, or look up each id through a Persister.
 * Several helpers call setPageSize and gotoPage or setPage themselves, which changes the page
 * state of the ResultPage passed in.
 */
package com.norsato.tern.ext;

import com.norsato.tern.Persistent;
import com.norsato.tern.Persister;
import com.norsato.tern.ResultPage;
import com.norsato.tern.UniteId;
import com.norsato.tern.array.ext.SimpleArray;
import com.norsato.tern.exception.UnsupportedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 一组结果集的辅助工具
 */
public final class ResultPages {

	static final Logger _Logger = LoggerFactory.getLogger(ResultPages.class);

	/**
	 * Falls back to 100 when ResultPage.MAX_PAGE_SIZE is zero or negative.
	 */
	public static final int MAX_SIZE_ON_FOREACH = (ResultPage.MAX_PAGE_SIZE > 0 ? ResultPage.MAX_PAGE_SIZE
			: 100);

	/**
	 * 将一个单个的对象封装为ResultPage<E>
	 * 
	 * @param element
	 *            单个对象
	 * @return 独体
	 */
	public static <E> ResultPage<E> singleton(E element) {
		return new Singleton<E>(element);
	}

	/**
	 * 将一个List<E>对象封装为ResultPage<E>
	 * 
	 * @param ls
	 * @return 封装的结果集
	 */
	@SuppressWarnings("unchecked")
	public static <E> ResultPage<E> toResultPage(List<? super E> ls) {
		// An empty list maps to the shared Empty instance and a one-element list to a Singleton.
		// Only lists of two or more become an OnList, which holds ls by reference.
		if (ls.size() == 0)
			return empty();
		if (1 == ls.size())
			return singleton((E) ls.get(0));
		return new OnList<E>(ls);
	}

	/**
	 * 将一个List<E>对象按c排序后封装为ResultPage<E>
	 * 
	 * @param ls
	 * @param c
	 * @return 封装的结果集
	 */
	@SuppressWarnings("unchecked")
	public static <E> ResultPage<E> toResultPage(List<? super E> ls,
			Comparator<E> c) {
		if (ls.size() == 0)
			return empty();
		if (1 == ls.size())
			return singleton((E) ls.get(0));
		OnList<E> rp = new OnList<E>(ls);
		// Integer.MAX_VALUE selects the branch of OnList.sort that keeps every element.
		rp.sort(c, Integer.MAX_VALUE);
		return rp;
	}

	/**
	 * 取得内部排序的ResultPage，最多取limit个
	 * 
	 * @param rp
	 * @param c
	 * @param limit
	 * @return
	 */
	@SuppressWarnings("unchecked")
	public static <E> ResultPage<E> toSortResultPage(ResultPage<E> rp,
			Comparator<E> c, int limit) {
		// Fewer than two elements need no ordering, so rp comes back unchanged. An OnList is
		// sorted and cut in place; any other page is read out through toList and wrapped in a new
		// OnList.
		if (rp.getCount() < 2) {
			return rp;
		}
		if (rp instanceof OnList) {
			((OnList) rp).sort(c, limit);
			return rp;
		}
		OnList<E> ls = new OnList<E>(toList(rp, c, limit));
		return ls;
	}

	/**
	 * 取得List，最多取limit个
	 * 
	 * @param rp
	 * @param limit
	 * @return
	 */
	public static <E> List<E> toList(ResultPage<E> rp, int limit) {
		return toList(rp, null, limit);
	}

	/**
	 * 取得内部排序的List，最多取limit个
	 * 
	 * @param rp
	 * @param c
	 * @param limit
	 * @return
	 */
	public static <E> List<E> toList(ResultPage<E> rp, Comparator<E> c,
			int limit) {
		if ((rp == null) || (rp.getCount() == 0)) {
			return Collections.emptyList();
		}

		// A limit below 1 or above the count means the whole set: with 50 elements, a limit of 0
		// or of 80 both become 50.
		if ((limit < 1) || (limit > rp.getCount()))
			limit = rp.getCount();

		// Reads the first element of page 1 with page size 1, leaving rp positioned on that page.
		if (1 == limit && c == null) {
			rp.setPageSize(1);
			rp.gotoPage(1);
			return Collections.singletonList(rp.next());
		}

		List<E> ls;

		// 捷径
		if ((c == null) && (List.class.isInstance(rp))) {
			// When rp is itself a List, it is returned directly, or as a subList view of its first
			// limit elements, without touching the paging state.
			@SuppressWarnings("unchecked")
			List<E> _ls = (List<E>) rp;
			return _ls.size() <= limit ? (ls = _ls) : (ls = _ls.subList(0,
					limit));
		}

		if (c == null) {
			ls = new ArrayList<E>(limit);
			// Up to 128 elements are read as one page. Larger limits are read 128 per page, so a
			// limit of 300 takes two full pages and stops 44 elements into page 3, or earlier if
			// gotoPage reports no further page.
			if (limit <= 128) {
				rp.setPageSize(limit);
				rp.gotoPage(1);
				for (E e : rp) {
					ls.add(e);
				}
			} else {
				rp.setPageSize(128);
				for (int i = 1, size = limit; (size > 0) && (rp.gotoPage(i)); i++) {
					for (E e : rp) {
						ls.add(e);
						if (--size <= 0)
							break;
					}
				}
			}
		} else {
			// When a comparator is given, the whole set is read and sorted, then cut to limit.
			final int count = rp.getCount();
			SimpleArray<E> array = new SimpleArray<E>(count);
			if (count <= 128) {
				rp.setPageSize(count);
				rp.gotoPage(1);
				for (E e : rp) {
					array.add(e);
				}
			} else {
				rp.setPageSize(128);
				for (int i = 1, size = count; (size > 0) && (rp.gotoPage(i)); i++) {
					for (E e : rp) {
						array.add(e);
						if (--size <= 0)
							break;
					}
				}
			}
			if (c != null)
				array.sort(c);
			// Pages can run out before count elements are read, hence the min with the array's
			// actual size.
			ls = array.getList(0, Math.min(limit, array.size()));
		}
		return ls;
	}

	@SuppressWarnings("unchecked")
	public static <E> List<E> toListOfPage(ResultPage<E> rp) {
		// Only the current page is read. The array starts at the page size and is trimmed when a
		// page larger than 8 is less than half full, e.g. 7 elements on a page of 20.
		int pageSize = rp.getPageSize();
		SimpleArray<E> array = new SimpleArray<E>(pageSize);
		for (E e : rp) {
			array.add(e);
		}
		if ((pageSize > 8) && (array.size() < (pageSize >> 1))) {
			array.trimToSize();
		}
		return array.getList();
	}

	public static <E> List<E> toListOfPage(ResultPage<E> rp, int page,
			int pageSize) {
		// The page size is set before the page number, so setPage chooses its page under the new
		// size. Singleton and Empty throw IndexOutOfBoundsException for a page they lack.
		rp.setPageSize(pageSize);
		rp.setPage(page);
		return toListOfPage(rp);
	}

	/**
	 * 转为可跨页遍历的Iterable，rp当前页小于2时重置为第1页
	 * 
	 * @param rp
	 * @return
	 */
	public static <E> Iterable<E> toForeach(ResultPage<E> rp) {
		// An empty rp is returned as is. When rp is unpositioned or on page 1 and holds at most
		// MAX_SIZE_ON_FOREACH elements, it becomes one page holding everything and is iterated
		// directly. A larger rp is reset to page 1 first.
		if (rp.getCount() == 0)
			return rp;
		if (rp.getPage() < 2) {
			if (rp.getCount() <= MAX_SIZE_ON_FOREACH) {
				rp.setPageSize(rp.getCount());
				rp.setPage(1);
				return rp;
			}
			rp.setPage(1);
		}
		if (rp.getPage() == rp.getCount()) {
			return rp;
		}
		// Foreach continues from rp's current page, so a page left past page 1 resumes there
		// instead of restarting.
		return new Foreach<E>(rp);
	}

	@SuppressWarnings("unchecked")
	public static <E> ResultPage<E> empty() {
		return (ResultPage<E>) _nil;
	}

	/**
	 * 取得数据的封装
	 * 
	 * @param rp
	 * @return
	 */
	public static <E extends Persistent> ResultPage<E> idWrap(
			ResultPage<String> rp, Persister<E> persister) {
		// A null or empty id page gives the shared Empty page. Otherwise each id is fetched from
		// persister only when it is read.
		if ((rp == null) || (rp.getCount() == 0)) {
			return ResultPages.empty();
		}
		return new IdWrap<E>(rp, persister);
	}

	/**
	 * 取得数据的封装
	 * 
	 * @param rp
	 * @return
	 */
	public static <E extends Persistent> ResultPage<E> uniteIdWrap(
			ResultPage<UniteId> rp, Persister<E> persister) {
		if ((rp == null) || (rp.getCount() == 0)) {
			return ResultPages.empty();
		}
		return new UniteIdWrap<E>(rp, persister);
	}

	/**
	 * 取逆排序数据
	 * 
	 * @param rp
	 * @return
	 */
	public static <E> ResultPage<E> reverseResultPage(ResultPage<E> rp) {
		if (rp.getCount() < 2) {
			return rp;
		}
		return new Reverse<E>(rp);
	}

	/**
	 * 将多个结果集合并
	 * 
	 * @param pages
	 * @param comparator
	 * @return 合并后的结果集
	 */
	public static <E> ResultPage<E> union(List<ResultPage<E>> pages,
			Comparator<E> comparator) {
		return UnionResultPage.union(pages, comparator);
	}

	@SuppressWarnings("rawtypes")
	static final ResultPage<?> _nil = new Empty();

	/**
	 * A one-element page whose cursor pos is -1 until page 1 is chosen, 0 before the element is
	 * read and 1 after it. A fresh Singleton reports no next element until gotoPage(1), setPage(1)
	 * or move(0) is called.
	 */
	static public class Singleton<E> implements ResultPage<E> {

		protected E element;
		protected int pos;

		public Singleton(E element) {
			this.element = element;
			this.pos = -1;
		}

		public int getCount() {
			return 1;
		}

		public int getPage() {
			return this.pos < 0 ? 0 : 1;
		}

		public int getPageCount() {
			return 1;
		}

		public int getPageSize() {
			return 1;
		}

		public boolean gotoPage(int page) {
			if (1 == page) {
				this.pos = 0;
				return true;
			}
			return false;
		}

		public boolean hasPrev() {
			return false;
		}

		public E move(int pos) {
			// Only position 0 is valid, as in AbstractResultPage; like there, the element stays
			// next.
			if (0 == pos) {
				this.pos = 0;
				return element;
			}
			return null;
		}

		public E prev() {
			if (1 == pos) {
				this.pos = 0;
				return element;
			}
			return null;
		}

		public void setPageSize(int size) {
		}

		public boolean hasNext() {
			if (this.pos == 0) {
				return true;
			}
			return false;
		}

		public E next() {
			if (this.pos == 0) {
				this.pos++;
				return this.element;
			}
			return null;
		}

		public void remove() {

		}

		public Iterator<E> iterator() {
			return this;
		}

		public void sort(Comparator<E> c, int limit) {
		}

		public void setPage(int page) {
			if (!gotoPage(page)) {
				throw new IndexOutOfBoundsException("over page " + page
						+ " at 1~" + getPageCount());
			}
		}
	}

	/**
	 * A page with no elements: every query gives zero, false or null, and any setPage throws.
	 */
	static public class Empty<E> implements ResultPage<E> {

		public int getCount() {
			return 0;
		}

		public int getPage() {
			return 0;
		}

		public int getPageCount() {
			return 0;
		}

		public int getPageSize() {
			return 0;
		}

		public boolean gotoPage(int page) {
			return false;
		}

		public boolean hasPrev() {
			return false;
		}

		public E move(int pos) {
			return null;
		}

		public E prev() {
			return null;
		}

		public void setPageSize(int size) {
		}

		public boolean hasNext() {
			return false;
		}

		public E next() {
			return null;
		}

		public void remove() {

		}

		public Iterator<E> iterator() {
			return this;
		}

		public void sort(Comparator<E> c, int limit) {
		}

		public void setPage(int page) {
			throw new IndexOutOfBoundsException("over page " + page + " at empty");
		}
	}

	/**
	 * Pages over a List held by reference; get and getCount feed the elements to
	 * AbstractResultPage, and sort assigns the list built by SimpleArray to m_Elements.
	 */
	static public final class OnList<E> extends AbstractResultPage<E> {

		private List<E> m_Elements;

		@SuppressWarnings("unchecked")
		private OnList(List<? super E> ls) {
			m_Elements = (List<E>) ls;
		}

		protected E get(int idx) {
			return m_Elements.get(idx);
		}

		public int getCount() {
			return m_Elements.size();
		}

		public void sort(Comparator<E> c, int limit) {
			// A limit of -1 also means "no limit". Otherwise the sorted list is cut to its first
			// limit elements, and the paging state is reset because the count has changed.
			if ((Integer.MAX_VALUE != limit) && (-1 != limit)
					&& (limit < m_Elements.size())) {
				SimpleArray<E> array = new SimpleArray<E>(m_Elements);
				array.sort(c);
				m_Elements = array.getList(0, limit);
				reinit();
			} else {
				SimpleArray<E> array = new SimpleArray<E>(m_Elements);
				array.sort(c);
				m_Elements = array.getList();
			}
		}
	}

	/**
	 * Iterates across page boundaries. When the current page is used up, hasNext moves the wrapped
	 * page to the next page number, so even calling hasNext can change the wrapped page's
	 * position.
	 */
	static public final class Foreach<E> implements Iterable<E>, Iterator<E> {

		final ResultPage<E> m_Result;

		Foreach(ResultPage<E> result) {
			this.m_Result = result;
		}

		public Iterator<E> iterator() {
			return this;
		}

		public boolean hasNext() {
			if (m_Result.hasNext()) {
				return true;
			}
			if (m_Result.gotoPage(m_Result.getPage() + 1) && m_Result.hasNext()) {
				return true;
			}
			return false;
		}

		public E next() {
			if (!hasNext()) {
				throw new NoSuchElementException("[" + m_Result.getPage()
						+ "," + m_Result.getPageSize() + "/"
						+ m_Result.getCount() + "]" + m_Result);
			}
			return m_Result.next();
		}

		public void remove() {
			throw new UnsupportedException();
		}
	}

	/**
	 * Forwards paging calls to a page of string ids and turns each id it reads into an object
	 * through persister, one lookup per element.
	 */
	static public class IdWrap<E extends Persistent> implements ResultPage<E> {

		protected final Persister<E> m_Persister;
		protected final ResultPage<String> m_Result;

		private IdWrap(ResultPage<String> rp, Persister<E> persister) {
			this.m_Result = rp;
			this.m_Persister = persister;
		}

		public int getCount() {
			return m_Result.getCount();
		}

		public int getPage() {
			return m_Result.getPage();
		}

		public int getPageCount() {
			return m_Result.getPageCount();
		}

		public int getPageSize() {
			return m_Result.getPageSize();
		}

		public boolean gotoPage(int page) {
			return m_Result.gotoPage(page);
		}

		public boolean hasPrev() {
			return m_Result.hasPrev();
		}

		public E move(int pos) {
			return getObject(m_Result.move(pos));
		}

		public E prev() {
			return getObject(m_Result.prev());
		}

		public void setPageSize(int size) {
			m_Result.setPageSize(size);
		}

		public boolean hasNext() {
			return m_Result.hasNext();
		}

		public E next() {
			return getObject(m_Result.next());
		}

		public void remove() {
			m_Result.remove();
		}

		public Iterator<E> iterator() {
			return this;
		}

		protected E getObject(String id) {
			// A null or empty id gives null without a lookup. An id the persister cannot find is
			// logged as a warning and also gives null.
			if ((id == null) || (id.length() == 0)) {
				return null;
			}
			E obj = this.m_Persister.get(id);
			if (obj == null) {
				_Logger.warn("无对象：" + id);
			}
			return obj;
		}

		public void sort(Comparator<E> c, int limit) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void setPage(int page) {
			// The boolean from gotoPage is dropped here, whereas UniteIdWrap forwards to the
			// wrapped page's setPage.
			gotoPage(page);
		}
	}

	static public class UniteIdWrap<E extends Persistent> implements
			ResultPage<E> {

		protected final Persister<E> m_Persister;
		protected final ResultPage<UniteId> m_Result;

		private UniteIdWrap(ResultPage<UniteId> rp, Persister<E> persister) {
			this.m_Result = rp;
			this.m_Persister = persister;
		}

		public int getCount() {
			return m_Result.getCount();
		}

		public int getPage() {
			return m_Result.getPage();
		}

		public int getPageCount() {
			return m_Result.getPageCount();
		}

		public int getPageSize() {
			return m_Result.getPageSize();
		}

		public boolean gotoPage(int page) {
			return m_Result.gotoPage(page);
		}

		public boolean hasPrev() {
			return m_Result.hasPrev();
		}

		public E move(int pos) {
			return getObject(m_Result.move(pos));
		}

		public E prev() {
			return getObject(m_Result.prev());
		}

		public void setPageSize(int size) {
			m_Result.setPageSize(size);
		}

		public boolean hasNext() {
			return m_Result.hasNext();
		}

		public E next() {
			return getObject(m_Result.next());
		}

		public void remove() {
			m_Result.remove();
		}

		public Iterator<E> iterator() {
			return this;
		}

		protected E getObject(UniteId id) {
			if ((id == null) || (id.isEmpty())) {
				return null;
			}
			E obj = this.m_Persister.get(id);
			if (obj == null) {
				_Logger.warn("无对象：" + id);
			}
			return obj;
		}

		public void sort(Comparator<E> c, int limit) {
			throw new UnsupportedException("此功能不支持");
		}

		@Override
		public void setPage(int page) {
			m_Result.setPage(page);
		}
	}

	/**
	 * Presents the wrapped page's elements last to first by turning each index into a page and an
	 * offset in the original.
	 */
	static public final class Reverse<E> extends AbstractResultPage<E> {

		private ResultPage<E> m_Original;

		private Reverse(ResultPage<E> rp) {
			this.m_Original = rp;
		}

		protected E get(int idx) {
			// For count 10 and page size 4, idx 0 becomes ridx 9, page 1 + 9/4 = 3 and offset 9 -
			// 8 = 1, so move(1) is called on page 3. The original's page size must be positive,
			// since zero would divide by zero.
			int ridx = (m_Original.getCount() - 1) - idx;
			int page = 1 + ridx / m_Original.getPageSize();
			m_Original.gotoPage(page);
			int pos = (ridx - (page - 1) * m_Original.getPageSize());
			return m_Original.move(pos);
		}

		public int getCount() {
			return m_Original.getCount();
		}
	}
}
