/*
 * Unchecked exception reporting that a requested object was not found.
 */
package com.norsato.tern.exception;

/**
 * 找不到对象。
 */
public class NotFindException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public NotFindException(String message) {
		super(message);
	}

}
