/*
 * Callback set a page uses to reach the array that owns it, so that work outside the page
 * (locking, dirty marking, loading and offlining data, paging, position updates, id generation)
 * can follow an operation inside it. _fake is a standalone implementation whose methods do nothing
 * or hand back their input, and _fakeLock is a Lock that never blocks; together they let a page
 * run with no owning array.
 */
package com.norsato.tern.index.array;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

/**
 * page 的依赖注入，以便在page内部的操作结束之后，做外部一些操作.
 * 
 */
public interface PageDi<E> {

	/**
	 * 拿到一个写锁，方便解释是否需要持久化
	 * 
	 * @return
	 */
	Lock getLockedWrite();

	void dirty(Page<E> page);

	/**
	 * get an offline page
	 * 
	 * @param page
	 *            hollow page with no datas
	 * @return
	 */
	Page<E> loadPage(OfflinePage<E> page);

	/**
	 * 把页的数据offline
	 * 
	 * @param page
	 * @return
	 */
	boolean offlinePage(Page<E> page);

	/**
	 * 数组一个页的最大容量
	 * 
	 * @return
	 */
	int getPageMaxSize();

	/**
	 * 把静态数据持久化，但内存不清空
	 * 
	 * @param page
	 */
	Page<E> paging(Page<E> page, int offset);

	void resized(Page<E> page, long newPosition);

	Page<E> locationPage(long position);

	String getArrayName();

	long getPosition();

	long size();

	String genPageId(Page<E> page);

	boolean isSuperPage(Page<E> page);

	int getIdelTimeout();

	boolean toBeCleaned(Page<E> page);

	/**
	 * 一个虚状态的di
	 */
	public static final PageDi<?> _fake = new PageDi<Object>() {
		@Override
		public boolean offlinePage(Page<Object> page) {
			return false;
		}

		@Override
		public String getArrayName() {
			return "";
		}

		@Override
		public long getPosition() {
			return 0;
		}

		@Override
		public int getPageMaxSize() {
			return 4096;
		}

		// Hands back the hollow offline page itself, so no data is loaded.
		@Override
		public Page<Object> loadPage(OfflinePage<Object> page) {
			return page;
		}

		@Override
		public void resized(Page<Object> page, long newPosition) {
		}

		@Override
		public void dirty(Page<Object> page) {
		}

		@Override
		public Lock getLockedWrite() {
			return _fakeLock;
		}

		// Returns the page unchanged whatever the offset, and nothing is persisted.
		@Override
		public Page<Object> paging(Page<Object> page, int offset) {
			return page;
		}

		@Override
		public Page<Object> locationPage(long position) {
			return null;
		}

		@Override
		public long size() {
			return 0;
		}

		@Override
		public boolean toBeCleaned(Page<Object> page) {
			return false;
		}

		// Reuses the page's current id instead of deriving a new one.
		@Override
		public String genPageId(Page<Object> page) {
			return page.getId();
		}

		@Override
		public int getIdelTimeout() {
			return 60;
		}

		@Override
		public boolean isSuperPage(Page<Object> page) {
			return false;
		}
	};

	/**
	 * Lock whose lock and unlock do nothing and whose tryLock forms always succeed; newCondition
	 * returns null, so there is no condition to wait on.
	 */
	static final Lock _fakeLock = new Lock() {

		@Override
		public void unlock() {
		}

		@Override
		public void lock() {
		}

		@Override
		public boolean tryLock() {
			return true;
		}

		@Override
		public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
			return true;
		}

		@Override
		public Condition newCondition() {
			return null;
		}

		@Override
		public void lockInterruptibly() throws InterruptedException {
		}
	};
}
