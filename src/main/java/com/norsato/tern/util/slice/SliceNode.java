package com.norsato.tern.util.slice;

/**
 * 分段。
 */
public interface SliceNode<E> {
	/** 设置当前节点的偏移量 */
	void setOffset(int o);

	/** 获取当前节点的偏移量 */
	int getOffset();

	/** 当前节点的元素数 */
	int size();

	/** 添加element到指定索引，并已准确定位到下级SliceNode对象 */
	void add(int index, E element);

	/** 从index获得元素，并已准确定位到下级SliceNode对象 */
	E get(int index);

	/** 更新index位置元素，并已准确定位到下级SliceNode对象 */
	E set(int index, E element);

	/** 删除指定索引的元素，并已准确定位到下级SliceNode对象 */
	E remove(int index);
}
