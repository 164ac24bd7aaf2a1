package com.norsato.tern.index.array;

/**
 * 用于把数组结构重新恢复的类，为了节省内存，对页的加载比数组的加载还要迟钝
 */
public interface PageLoad<E> {

	String getId();

	int getSize();

	/**
	 * 数组初始化
	 * 
	 * @param pageTotal
	 *            总页数
	 * @param cfgPageMax
	 *            默认页数。 注意实际上，实际页数还有可能小于给出的页数
	 */
	void init(int pageTotal, int cfgPageMax);

	/**
	 * 加入一个元素
	 * 
	 * @param e
	 */
	void add(E e);

	/**
	 * 落盘的Page恢复
	 * 
	 * @param id
	 * @param position
	 * @param size
	 */
	void add(String id, long position, int size);

	String getArrayName();
}
