/*
 * Declares the factory each page relies on. It hands out the write lock, page maximum size, idle
 * timeout and base position, and it loads an offline page's real content. It creates and names
 * pages, and it is told when a page becomes dirty, changes size or should be taken offline. The
 * _fake instance and its _fakeLock give a do-nothing implementation with fixed answers.
 */
package com.norsato.tern.array.big.simple;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * 页面工厂<br>
 * 
 */
public interface PageDi<E> {
	/**
	 * Lock that never blocks: lock and unlock do nothing, both tryLock forms return true, and
	 * newCondition returns null.
	 */
	static public final Lock _fakeLock = new Lock() {
		public void lock() {
		}

		public void lockInterruptibly() throws InterruptedException {

		}

		public Condition newCondition() {
			return null;
		}

		public boolean tryLock() {
			return true;
		}

		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			return true;
		}

		public void unlock() {

		}
	};

	/**
	 * Fixed-answer factory: page maximum 4096, idle timeout 60, position and size 0, and an empty
	 * array name. loadPage returns the given offline page unchanged, and genPageId reuses the
	 * page's current id.
	 */
	static public final PageDi<?> _fake = new PageDi<Object>() {

		public void dirty(Page<Object> e) {

		}

		public String getArrayName() {

			return "";
		}

		public Lock getLockedWrite() {

			return _fakeLock;
		}

		public int getPageMaxSize() {

			return 4096;
		}

		public long getPosition() {

			return 0;
		}

		public Page<Object> loadPage(OfflinePage<Object> pageData) {

			return pageData;
		}

		public Page<Object> locationPage(long offset) {

			return null;
		}

		public boolean offlinePage(Page<Object> page) {

			return false;
		}

		public Page<Object> paging(Page<Object> page, int pos) {

			return page;
		}

		public void resized(Page<Object> page, long size) {

		}

		public long size() {

			return 0;
		}

		public String genPageId(Page<Object> page) {

			return page.getId();
		}

		public boolean isSuperPage(Page<Object> page) {

			return false;
		}

		public int getIdelTimeout() {

			return 60;
		}

		public boolean toBeCleaned(Page<Object> page) {

			return false;
		}

	};

	/**
	 * 获取写锁<br>
	 * 
	 * @return
	 */
	Lock getLockedWrite();

	void dirty(Page<E> e);

	/**
	 * OfflinePage.load calls this on each forwarded operation, and the returned page is the one
	 * that performs it.
	 */
	Page<E> loadPage(OfflinePage<E> pageData);

	/**
	 * 离线某页<br>
	 * 
	 * @param page
	 * @return
	 */
	boolean offlinePage(Page<E> page);

	/**
	 * 分页
	 * 
	 * @param page
	 * @param ordinal
	 * @return
	 */
	Page<E> paging(Page<E> page, int ordinal);

	void resized(Page<E> page, long newSize);

	/**
	 * 页面大小<br>
	 * 
	 * @return
	 */
	int getPageMaxSize();

	/**
	 * 页面工厂的位点<br>
	 * 超级页面中的页面工厂位点与自身的位点有些许差异，其它页面则一致。<br>
	 * 
	 * @return
	 */
	long getPosition();

	Page<E> locationPage(long position);

	String getArrayName();

	/**
	 * 数组总大小<br>
	 * 
	 * @return
	 */
	long size();

	/**
	 * 生成页面ID
	 * 
	 * @param page
	 * @return
	 */
	String genPageId(Page<E> page);

	/**
	 * 判断是否为超级页面<br>
	 * 
	 * @param page
	 * @return
	 */
	boolean isSuperPage(Page<E> page);

	int getIdelTimeout();

	/**
	 * 判断是否需要被清理<br>
	 * 
	 * @param page
	 * @return
	 */
	boolean toBeCleaned(Page<E> page);

}
