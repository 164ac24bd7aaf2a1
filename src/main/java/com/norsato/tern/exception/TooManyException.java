/*
 * Unchecked exception reporting that a count is too large.
 */
package com.norsato.tern.exception;

/**
 * 数量太多。
 */
public class TooManyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TooManyException(String message) {
		super(message);
	}

}
