package com.norsato.tern.array.elastic;

import com.norsato.tern.array.Label;
import com.norsato.tern.array.LabelElement;
import com.norsato.tern.util.Cleanable;
import com.norsato.tern.util.Timepoint;

/**
 * 可弹性扩容的标签。
 * 
 */
public interface ElasticLabel<E extends LabelElement> extends Label<E>, Cleanable {

	/**
	 * Mode values are persisted in LabelVo, so existing numbers must not change.
	 */
	int MODE_ARRAY = 1; // 数组
	int MODE_MASS = 2; // 集合（按范围划分）
	int MODE_SINGLE = 3; // 单例（容量上限为1）
	int MODE_SMALL = 4; // 移动到磁盘的小数组

	/**
	 * Shared timepoint source for element timestamps across all labels.
	 */
	Timepoint _Timepoint = Timepoint.getInstance(2);

	int MAX_MASS_SIZE = 1000;

	/**
	 * 获取弹性标签的模式。
	 * 
	 * @see #MODE_ARRAY
	 * @see #MODE_MASS
	 * @see #MODE_SINGLE
	 * @see #MODE_SMALL
	 */
	int getMode();

	/**
	 * 添加标签元素。
	 */
	void add(E element, int options);

	/**
	 * 删除标签元素。
	 */
	E remove(String id, int options);

	/**
	 * 更改标签数据。
	 */
	void revise(RevisionElement<? extends E> update);

	/**
	 * 同步标签数据。
	 */
	int sync(Revision revision);

	/**
	 * 合并两个标签数据。
	 */
	void merge(ElasticLabel<E> other);

	LabelVo<E> getVo();
}
