/*
 * Pages through the rows of an SQL query: it counts them first, then fetches one page at a time
 * with a LIMIT offset,count clause, and subclasses turn each row into an element through load.
 * execute stores the query, resets position and count, and can jump to a page; gotoPage refills
 * m_Elements, and get maps an absolute index into it. Each database step begins the shared
 * transaction and commits it, or reports the SQLException and rethrows unchecked. sort accepts
 * only a ComparatorExt and reruns the query with its ORDER BY text.
 */
package com.norsato.tern.jdbc;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.ext.AbstractResultPage;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;

public abstract class JdbcResultPage<E> extends AbstractResultPage<E> {
	/**
	 * 可排序集合实现OrderBy中的比较函数。
	 * 
	 * <p>如果要支持重新定义Comparator，则进行派生。
	 *
	 * @param <E>
	 */
	public static class ComparatorExt<E> implements Comparator<E> {
		/**
		 * The full clause that sort appends, keyword included, e.g. "ORDER BY name DESC".
		 */
		public final String orderBy;
		
		public ComparatorExt(String orderBy) {
			this.orderBy = orderBy;
		}
		
		/**
		 * Never compares in memory; the class only carries orderBy for sort.
		 */
		@Override
		public int compare(E o1, E o2) {
			throw new UnsupportedException("此功能不支持");
		}

	};

	protected ArrayList<E> m_Elements; // 当前页元素集。
	protected TemplateJdbc m_Transaction;
	protected String m_SqlQuery; // 形成结果页集的基本SQL申明语句。
	/**
	 * Row total from the last execute, capped by m_Limit when that is positive; -1 when no count
	 * row came back.
	 */
	protected int m_Count;
	protected int m_Limit;

	public JdbcResultPage(TemplateJdbc tx) {
		m_Transaction = tx;
	}

	/**
	 * @param tx
	 * @param limit 置零取全部内容。
	 */
	public JdbcResultPage(TemplateJdbc tx, int limit) {
		m_Transaction = tx;
		m_Limit = limit;
	}

	public int execute(String query) {
		return execute(query, 0);
	}
	
	/**
	 * 执行SQL查询条件。
	 * 
	 * @param query
	 * @param page>0时，表示执行成功后定位到的页数。page=0，则仅表示执行了查询重置当前结果页集的数据。
	 * @return
	 */
	public int execute(String query, int page) {
		m_Transaction.begin();
		TemplateJdbc tx = m_Transaction;
		m_SqlQuery = query;
		m_Count = -1;
		m_CurrentPage = 0;
		m_CurrentPos = 0;
		try {
			ResultSet rs;
			if (m_Limit > 0) {
				// Counts by wrapping the query as a subquery; a positive limit caps the count,
				// e.g. m_Limit 100 over 250 rows gives 100.
				rs = tx.sqlExecuteQuery("SELECT count(*) AS cc FROM ("
						+ m_SqlQuery + " LIMIT " + m_Limit + ")T");
			} else {
				rs = tx.sqlExecuteQuery("SELECT count(*) AS cc FROM ("
						+ m_SqlQuery + ")T");
			}
			if (rs.next()) {
				m_Count = rs.getInt(1);
			}
			rs.close();
			reinit();
			if (page > 0) {
				gotoPage(page);
			}
		} catch (SQLException e) {
			tx.notifyException(e);
			// Cleared so the finally block skips the commit after an error.
			tx = null;
			throw new RuntimeException(e);
		} finally {
			if (tx != null) {
				tx.commit();
			}
		}
		return m_Count;
	}

	/**
	 * 返回总记录条数。查询未能取得记录数时返回-1。
	 */
	@Override
	public int getCount() {
		return m_Count;
	}

	/**
	 * 定位到某个页集并读取该页集。
	 * 
	 * @param page
	 */
	@Override
	public boolean gotoPage(int page) {
		// For the current page nothing is re-read; the base class decides the result.
		if (page == m_CurrentPage) {
			return super.gotoPage(page);
		}
		if (!super.gotoPage(page)) {
			return false;
		}
		if (m_Elements == null) {
			int size = getPageSize();
			// Initial capacity is the page size, lowered to the total when there are fewer rows.
			if (size > getCount()) {
				size = getCount();
			}
			m_Elements = new ArrayList<E>(size);
		} else {
			m_Elements.clear();
		}
		m_Transaction.begin();
		TemplateJdbc tx = m_Transaction;
		try {
			// Pages count from 1: page 3 with page size 20 reads LIMIT 40,20.
			final int pos = getPageSize() * (page - 1);
			final ResultSet rs = tx.sqlExecuteQuery(m_SqlQuery + " LIMIT "
					+ pos + "," + getPageSize());
			for (int i = 0; i < m_PageSize; i++) {
				if (!rs.next()) {
					break;
				}
				final E item = load(rs);
				m_Elements.add(item);
			}
			rs.close();
		} catch (SQLException sqlEx) {
			tx.notifyException(sqlEx);
			tx = null;
			throw new IllegalArgumentException(sqlEx);
		} finally {
			if (tx != null) {
				tx.commit();
			}
		}
		return true;
	}

	/**
	 * 仅支持ComparatorExt：以其orderBy替换查询中的ORDER BY子句后重新执行查询。
	 */
	@Override
	public void sort(Comparator<E> c, int limit) {
		if (ComparatorExt.class.isInstance(c)) {
			@SuppressWarnings("unchecked")
			final ComparatorExt<E> ext = (ComparatorExt<E>)c;
			final StringBuilder sql = new StringBuilder();
			// Drops the last ORDER BY clause and everything after it before appending the new
			// clause.
			int idx = m_SqlQuery.lastIndexOf(" ORDER BY ");
			if (-1 != idx) {
				sql.append(m_SqlQuery.substring(0, idx));
			} else {
				sql.append(m_SqlQuery);				
			}
			sql.append(' ').append(ext.orderBy);
			// Reruns with page 0, so no page is loaded until gotoPage is called.
			execute(sql.toString());
			return;
		}
		throw new UnsupportedException(new StringBuilder("此功能不支持：").append(c).toString());
	}

	@Override
	protected E get(int idx) {
		// idx is absolute across the result; with page size 20 on page 3, idx 45 maps to element 5
		// of m_Elements.
		idx -= (getPage() - 1) * getPageSize();
		return m_Elements.get(idx);
	}

	protected abstract E load(ResultSet rs) throws SQLException;

}
