/*
 * Unchecked exception reporting that an id is already in use.
 */
package com.norsato.tern.exception;

/**
 * 标识重复。
 */
public class IdDuplicateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public IdDuplicateException(String message) {
		super(message);
	}

}
