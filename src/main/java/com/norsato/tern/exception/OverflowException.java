/*
 * Unchecked exception reporting an overflow, carrying only a message.
 */
package com.norsato.tern.exception;

/**
 * 溢出。
 */
public class OverflowException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OverflowException(String message) {
		super(message);
	}

}
