/*
 * Unchecked exception thrown when a cache has no room left.
 */
package com.norsato.tern.exception;

/**
 * 缓存已满。
 */
public class CacheOverflow extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public CacheOverflow(String message) {
		super(message);
	}

}
