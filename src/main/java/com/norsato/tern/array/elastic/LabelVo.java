/*
 * Records a label's name, its mode fixed at construction, a mutable token and a volatile current
 * element. Single-mode labels always start with a non-null element: ElementVo.nil() from the first
 * constructor, or the given element from the second. Other modes leave the element null.
 */
package com.norsato.tern.array.elastic;

import javax.annotation.Resource;

/**
 * 标签值对象，用于保存至磁盘。
 * 
 */
public class LabelVo<E> {

	@Resource
	public final int mode;
	@Resource
	public final String name;
	@Resource
	public String token;
	@Resource
	public volatile ElementVo<E> element;

	public LabelVo(String label, int mode) {
		this.name = label;
		this.mode = mode;

		if (ElasticLabel.MODE_SINGLE == mode)
			this.element = ElementVo.nil();
	}

	public LabelVo(String label, ElementVo<E> element) {
		this.name = label;
		this.mode = ElasticLabel.MODE_SINGLE;
		this.element = element;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return new StringBuilder("{name:").append(name).append(",mode:").append(mode).append(",token:").append(token).append("}").toString();
	}
}
