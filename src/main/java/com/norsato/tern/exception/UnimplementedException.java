/*
 * UnsupportedException subtype for features not yet implemented; a shared instance can be thrown
 * without building a new one.
 */
package com.norsato.tern.exception;

/**
 * 尚未实现的功能。
 */
public class UnimplementedException extends UnsupportedException {

	private static final long serialVersionUID = 1L;

	/** 共享实例 */
	public static final UnimplementedException INSTANCE = new UnimplementedException("unimplemented");

	public UnimplementedException(String message) {
		super(message);
	}

}
