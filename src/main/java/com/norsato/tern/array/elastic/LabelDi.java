package com.norsato.tern.array.elastic;

import com.norsato.tern.array.Array;
import com.norsato.tern.array.BigArraySort;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.exception.VersionConflict;
import com.norsato.tern.util.ComparatorExt;

import java.io.IOException;
import java.util.concurrent.locks.Lock;

/**
 * 一个弹性标签的依赖注入对象；用于解耦标签 与 服务器及其他标签的关联关系。
 * 
 */
public interface LabelDi<E extends LabelElement> {

	/**
	 * 根据标签名字查询标签。
	 */
	ElasticLabel<E> getLabel(String name);

	/**
	 * 标签元素比较器。
	 */
	ComparatorExt<ArrayElement<E>, String> getArrayComparator();

	/**
	 * 获取范围大数组。
	 */
	BigArraySort<RangeElement<E>, RangeElement<? extends LabelElement>> getRangeArray();

	/**
	 * 获取节点ID。
	 */
	String getNodeId();

	/**
	 * 获取范围大数组一个范围的最大容量。
	 */
	int getMaxRangeSize();

	/**
	 * 获取小数组标签的最大容量。
	 */
	int getMaxSmallSize();

	/**
	 * 获取弹性标签对应的大数组。
	 */
	BigArraySort<ArrayElement<E>, String> getBigArray(AbstractElasticLabel<E> label);

	/**
	 * 在置换标签时，需要将原标签数据放入之；由其来负责具体过程。
	 */
	ElasticLabel<E> expand(ElasticLabel<E> label);

	/**
	 * 在置换标签时，需要标签的数据 也被放入此标签；由其来负责具体过程。
	 */
	ElasticLabel<E> deflate(ElasticLabel<E> label);

	/**
	 * 在标签集发生变化后，做出适当响应
	 */
	void onChange(AbstractElasticLabel<E> label) throws VersionConflict;

	/**
	 * 标签元素发生变化时的回调处理。
	 */
	void onRevised(ElasticLabel<E> label, E element, int oldTimepoint, int timepoint, String version);

	/**
	 * 获取单例标签更新锁。
	 */
	Lock getSingleLabelLock();

	/**
	 * 从磁盘加载小数组。
	 */
	Array<ArrayElement<E>> loadSmallArray(SmallLabel<E> label, String token) throws IOException;

	/**
	 * 保存小数组至磁盘。
	 */
	String saveSmallArray(SmallLabel<E> label, Array<ArrayElement<E>> array) throws IOException;

	/**
	 * 将小数组标签标记为已变化，可持久化之。
	 */
	void markUpdate(SmallLabel<E> label);
}
