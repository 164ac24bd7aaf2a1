/*
 * Declares the contract shared by the pages of a big array: element access by absolute index, a
 * position that places the page within the array, splitting, finding the page that holds an index,
 * and persistence through flush, offline and cleanup hooks. Each page is bound to a PageDi that
 * supplies its settings and storage. The nested Offline interface tags the implementations that
 * hold no elements in memory.
 */
package com.norsato.tern.array.big.simple;

import com.norsato.tern.exception.UnsupportedException;
import com.norsato.tern.util.Misc;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 页面<br>
 * 
 */
public interface Page<E> {

	/**
	 * 数据页<br>
	 */
	static final int PAGE_DATA = 1;

	/**
	 * 节点页<br>
	 * 即页的元素并不存储数据，而是其它页面的名字
	 */
	static final int PAGE_NODE = 2;

	/**
	 * VERSION_SPEARATOR also joins the start index and count in the message RotatePage throws when
	 * a ranged remove asks for too many elements.
	 */
	static final char NAME_SPEARATOR = '~';
	static final char VERSION_SPEARATOR = '^';

	/**
	 * Read once, when the interface is initialised, from a system property. The expression 2 << 10
	 * is 2048 and is passed to Misc.toInt as the second argument, next to the property value.
	 */
	public final static int PAGE_SIZE = Misc.toInt(System.getProperty("com.norsato.tern.array.big.simple.Page.pageSize"), 2 << 10);

	static final Logger _Logger = LoggerFactory.getLogger(Page.class);

	/**
	 * Shared sentinel page with no content. Queries return null, 0 or false, and clear, dirty and
	 * cleanup do nothing. add, both removes, set, update, setPageDi, setPosition and split throw
	 * UnsupportedException.
	 */
	static public final Page<?> _MarkCleanup = new Page<Object>() {

		@Override
		public void add(long index, Object value) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public void cleanup() {
		}

		@Override
		public void clear() {
		}

		@Override
		public void dirty() {
		}

		@Override
		public int flush(ArrayPersister<Object> persist) {
			return 0;
		}

		@Override
		public String genId() {
			return null;
		}

		@Override
		public Object get(long index) {
			return null;
		}

		@Override
		public String getArrayName() {
			return null;
		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public Page<Object> getPage(long index) {
			return null;
		}

		@Override
		public int getPageTotal() {
			return 0;
		}

		@Override
		public long getPosition() {

			return 0;
		}

		@Override
		public long getRealPosition() {

			return 0;
		}

		@Override
		public Page<Object> locationPage(long btPos) {
			return null;
		}

		@Override
		public boolean offlineOnIdle(int idelSeconds) {

			return false;
		}

		@Override
		public Object remove(long index) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public void remove(long fromIndex, long count) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public Object set(long index, Object value) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public void setPageDi(PageDi<Object> pageFactory) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public void setPosition(long newPosition) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public long size() {
			return 0;
		}

		@Override
		public SplitPage<Object> split(PageDi<Object> newPageFactory, int pos) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public Object update(long index, Object value) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public boolean isDirty() {
			return false;
		}
	};

	/**
	 * 标记页面是被清理的<br>
	 * 也就是被闲置太久要持久化并清理了<br>
	 */
	static final int SECONDS_IMMEDIATE = -1;

	/**
	 * 页面ID<br>
	 * 页面所对应的持久化文件中的ID
	 * 
	 * @return
	 */
	String getId();

	/**
	 * 生成新页面ID<br>
	 * 
	 * @return
	 */
	String genId();

	void add(long index, E value);

	E get(long index);

	E remove(long index);

	void remove(long fromIndex, long count);

	E set(long index, E value);

	E update(long index, E value);

	long size();

	/**
	 * 设置位置
	 * 
	 * @param newPosition
	 */
	void setPosition(long newPosition);

	/**
	 * 获取位置
	 * 
	 * @return
	 */
	long getPosition();

	/**
	 * 真实位置<br>
	 * 
	 * @return
	 */
	long getRealPosition();

	/**
	 * 将自己分页，返回分出来的新页在旧引用中的位点
	 * 
	 * @param newPageFactory
	 * @return 新页的索引相对于旧页的序数
	 */
	SplitPage<E> split(PageDi<E> newPageFactory, int breakPos);

	/**
	 * 查找位置对应的页
	 * 
	 * @param index
	 * @return
	 */
	Page<E> getPage(long index);

	/**
	 * 定位位置所在的页<br>
	 * 位置可以等于页的末尾<br>
	 * 
	 * @param btPos
	 * @return
	 */
	Page<E> locationPage(long btPos);

	void clear();

	void setPageDi(PageDi<E> pageDi);

	String getArrayName();

	/**
	 * 脱离<br>
	 * 将所有内容持久化，并将自己从内存中释放<br>
	 * 
	 * @param idelSeconds
	 * @return
	 */
	boolean offlineOnIdle(int idelSeconds);

	void dirty();

	boolean isDirty();

	/**
	 * Returns how many pages were written: RotatePage gives 1 when it was dirty and 0 otherwise,
	 * and the offline, id-only and sentinel pages give 0.
	 */
	int flush(ArrayPersister<E> persist);

	/**
	 * 页面的页个数<br>
	 * 
	 * @return
	 */
	int getPageTotal();

	/**
	 * 清理资源
	 */
	void cleanup();

	/**
	 * Adds no methods; OfflinePage and IdMarkPage implement it, so a page's kind can be tested
	 * with instanceof.
	 */
	public interface Offline<E> extends Page<E> {

	}
}
