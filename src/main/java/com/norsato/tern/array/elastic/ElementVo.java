/*
 * Immutable record of one element value together with its version string and timepoint. nil()
 * returns one shared instance, with null value and version and timepoint 0, cast to whatever type
 * parameter the caller needs.
 */
package com.norsato.tern.array.elastic;

import javax.annotation.Resource;

/**
 * 标签元素值对象，用于保存至磁盘。
 * 
 */
public class ElementVo<E> {

	@Resource
	public final String version;
	@Resource
	public final int timePoint;
	@Resource
	public final E value;

	public ElementVo(E value, String version, int timePoint) {
		this.value = value;
		this.version = version;
		this.timePoint = timePoint;
	}

	@SuppressWarnings("unchecked")
	public static <E> ElementVo<E> nil() {
		return (ElementVo<E>) _nil;
	}

	private static ElementVo<Object> _nil = new ElementVo<Object>(null, null, 0);

	@Override
	public String toString() {
		return new StringBuilder("{ver:").append(version).append(",t:").append(timePoint).append(",v:").append(
				value).append("}").toString();
	}
}
