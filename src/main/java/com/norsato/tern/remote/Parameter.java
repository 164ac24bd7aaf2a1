/*
 * An immutable name and value pair for one remote-call parameter, built only through valueOf.
 */
package com.norsato.tern.remote;

/**
 * 远程调用的一个参数：名字和值
 */
public final class Parameter {
	public final String name;
	public final Object value;

	private Parameter(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public static Parameter valueOf(String name, Object value) {
		return new Parameter(name, value);
	}
}
