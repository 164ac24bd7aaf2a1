/*
 * Unchecked exception reporting that a wait ran out of time.
 */
package com.norsato.tern.exception;

/**
 * 等待超时。
 */
public class TimeoutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public TimeoutException(String message) {
		super(message);
	}

}
