package com.norsato.tern.array.big.simple;

/**
 * 集合加载器<br>
 * 
 */
public interface PageLoad<E> {

	String getId();

	int getSize();

	/**
	 * Called before elements are added.
	 */
	void init(int pageOrdinal, int pageSize);

	void add(E element);

	/**
	 * NODE节点用来加载子页面<br>
	 * 
	 * @param id
	 * @param position
	 * @param size
	 */
	void add(String id, long position, int size);

	String getArrayName();

}
