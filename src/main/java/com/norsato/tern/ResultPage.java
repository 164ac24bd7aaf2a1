package com.norsato.tern;

import com.norsato.tern.util.Misc;

import java.util.Comparator;
import java.util.Iterator;

/**
 * 分页结果集. 
 */
public interface ResultPage <E> extends Iterator<E>, Iterable<E>{

	/**
	 * LIMIT_NONE means no limit, while LIMIT_DEFAULT is a negative marker value, so neither should
	 * be used as a real row count.
	 */
	final static int LIMIT_NONE = Integer.MAX_VALUE;
	final static int LIMIT_DEFAULT = -1;
	/**
	 * An unset or unparsable system property falls back to 50 rows per page, or 1000 rows for the
	 * maximum page size below.
	 */
	final static int DEFAULT_PAGE_SIZE = Misc.toInt(System.getProperty("com.norsato.tern.ResultPage.defaultPageSize"), 50);
	final static int MAX_PAGE_SIZE = Misc.toInt(System.getProperty("com.norsato.tern.ResultPage.maxPageSize"), 1000); 

	/**
	 * The ctn argument is passed through as given, and its effect depends on the implementation.
	 */
	public void sort(Comparator<E> comparator, int ctn);

	public int getPageCount();

	public int getCount();

	public int getPageSize();

	public void setPageSize(int pageSize);

	public void setPage(int page);
	
	/**
	 * @return 是否存在
	 */
	public boolean gotoPage(int pageAt);
	
	public E prev();
	
	public boolean hasPrev();
	
	/**
	 * The offset counts from 0 at the first item of the current page, not from the iterator's
	 * position or the whole result.
	 */
	public E move(int offset);
	
	/**
	 * @return 第几页
	 */
	public int getPage();
	

}
