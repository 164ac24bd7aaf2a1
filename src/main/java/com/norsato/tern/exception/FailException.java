/*
 * Unchecked exception for a failure when no usable resource is available, with an optional cause.
 */
package com.norsato.tern.exception;

/**
 * 失败，没有可用的资源。
 */
public class FailException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public FailException(String message) {
		super(message);
	}

	public FailException(String message, Throwable cause) {
		super(message, cause);
	}

}
