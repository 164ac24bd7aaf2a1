package com.norsato.tern.util.slice;

/**
 * SliceNode依赖实现 -DependencyInjection。
 */
public interface SliceNodeDi<E> {
	/**
	 * 将row分割。
	 * 
	 * @param row
	 *            行数据
	 * @param index
	 * @return 新分割的SliceNode
	 */
	SliceNode<E> split(SliceNode<E> row, int index);
}
