/*
 * Unchecked exception reporting that the load limit was exceeded.
 */
package com.norsato.tern.exception;

/**
 * 超过负载。
 */
public class OverloadException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OverloadException(String message) {
		super(message);
	}

}
