package com.norsato.tern.index.array;

import com.norsato.tern.exception.UnsupportedException;

/**
 * 页。用于虚拟化。所有的方法中，输入参数都是相对的，返回参数都是绝对的 {@link PageDi#locationPage(long)}。
 * 
 */
public interface Page<E> {

	/**
	 * Page kind code; keep it distinct from PAGE_NODE.
	 */
	int PAGE_DATA = 1;

	int PAGE_NODE = 2;

	char NAME_SPEARATOR = '~';

	char VERSION_SPEARATOR = '^';

	/**
	 * Independent of PageDi.getPageMaxSize, which the placeholder PageDi._fake reports as 4096,
	 * twice this value.
	 */
	int PAGE_SIZE = 2048;

	/**
	 * Negative value, so it cannot collide with any real count of seconds, which is zero or more.
	 */
	int SECONDS_IMMEDIATE = -1;

	/**
	 * 获取页全局唯一ID，是加IBatis前缀{@link PageDi#getArrayName()}的。
	 * 
	 * @return
	 */
	String getId();

	/**
	 * 根据当前页重新生成一个新的ID。必须能从DI{@link PageDi#genPageId(Page)}拿到。
	 * 
	 * @return
	 */
	String genId();

	/**
	 * 在当前Page中增加一个元素。不会失败，也不会越界，即使增加的元素位置比自身位置还小。
	 * 
	 * @param abi
	 *            绝对位置.不能修改 {@link #setPosition(long)}
	 * @param e
	 */
	void add(long abi, E e);

	/**
	 * 从当前Page中获取一个元素。
	 * 
	 * @param abi
	 *            绝对位置
	 * @return
	 */
	E get(long abi);

	/**
	 * 从当前Page中删除一个元素。
	 * 
	 * @param abi
	 *            绝对位置
	 * @return
	 */
	E remove(long abi);

	/**
	 * 从当前页删除一个范围的元素。
	 * 
	 * @param start
	 * @param end
	 */
	void remove(long start, long end);

	/**
	 * 从当前Page中替换一个元素。
	 * 
	 * @param abi
	 *            绝对位置
	 * @param e
	 * @return
	 */
	E set(long abi, E e);

	/**
	 * 本页包含的元素数量，不包匿名子页元素。
	 * 
	 * @return
	 */
	long size();

	/**
	 * only Site use which first created this page ,回写位置，是相对于本页第一个元素的。
	 * 
	 * @param abi
	 *            /////////////////非数组模式下，位置值是在数值的绝对位置
	 */
	void setPosition(long abi);

	/**
	 * 获取当前页的位置，是相对于第一个元素的。
	 * 
	 * @return
	 */
	long getPosition();

	/**
	 * @param pop
	 * @param pos
	 *            比这个位置大的返回到page2
	 * @return
	 */
	SplitPage<E> split(PageDi<E> pop, int pos);

	/**
	 * 双向查询一个页。如果在当前页里，那么直接返回；否则，在子页中一级一级查询下去。
	 * 
	 * @param abi
	 * @return
	 */
	Page<E> getPage(long abi);

	/**
	 * 查询位置属于哪个页。
	 * 
	 * @param abi
	 * @return
	 */
	Page<E> locationPage(long abi);

	/**
	 * @category locking
	 */
	void clear();

	/**
	 * @return 在除去所有dummy page 之外的page 的绝对位置
	 */
	long getRealPosition();

	/**
	 * @category AOP
	 * @param di
	 */
	void setPageDi(PageDi<E> di);

	/**
	 * 返回当前页所属的数组名
	 * 
	 * @category locking
	 */
	String getArrayName();

	/**
	 * 判断能否被释放其elements
	 * 
	 * @category locking
	 */
	boolean offlineOnIdle(int dransTimeout);

	/**
	 * 把自己的数据硬盘备份一份出来
	 */
	int flush(ArrayPersister<E> persister);

	int getPageTotal();

	/**
	 * @category timeout
	 */
	void cleanup();

	/**
	 * 一个辅助指针，完成后台线程 与diContext的push，pop。pin area要调这个
	 */
	void dirty();

	/**
	 * Adds no methods; it only lets an offline page be told apart by its type.
	 */
	public interface Offline<E> extends Page<E> {

	};

	/**
	 * 用于标记清除
	 */
	public static final Page<?> _MarkCleanup = new Page<Object>() {

		// Cleanup marker. Every mutator, setPosition, setPageDi and split throws, while readers
		// return null, 0 or false, so code that only reads sees an empty page with no array.
		@Override
		public void add(long abi, Object e) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public Object get(long abi) {
			// Returns null rather than throwing, so a lookup that reaches the marker reads as an
			// empty slot.
			return null;
		}

		@Override
		public Object remove(long abi) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public Object set(long abi, Object e) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public long size() {
			return 0;
		}

		@Override
		public void setPosition(long pos) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public long getPosition() {
			return 0;
		}

		@Override
		public SplitPage<Object> split(PageDi<Object> pop, int pos) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public void remove(long start, long end) {
			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public Page<Object> getPage(long abi) {
			// Returns null, as does locationPage, so callers walking pages must null-check.
			return null;
		}

		@Override
		public Page<Object> locationPage(long abi) {
			return null;
		}

		@Override
		public String getArrayName() {
			return null;
		}

		@Override
		public void clear() {
		}

		@Override
		public long getRealPosition() {
			return 0;
		}

		@Override
		public void setPageDi(PageDi<Object> di) {

			throw new UnsupportedException("不应该被调用啊");
		}

		@Override
		public boolean offlineOnIdle(int dransTimeout) {
			// Always false, so the marker is never offlined.
			return false;
		}

		@Override
		public int flush(ArrayPersister<Object> persister) {
			return 0;
		}

		@Override
		public void cleanup() {
		}

		@Override
		public int getPageTotal() {
			return 0;
		}

		@Override
		public void dirty() {

		}

		@Override
		public String getId() {
			return null;
		}

		@Override
		public String genId() {
			return null;
		}
	};
}
