/*
 * Unchecked exception for unexpected runtime failures, built from a message, a cause or both.
 */
package com.norsato.tern.exception;

/**
 * 意外的运行时异常，调用异常的基类。
 */
public class Unexpected extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public Unexpected(String message, Throwable cause) {
		super(message, cause);
	}

	public Unexpected(Throwable cause) {
		super(cause);
	}

	public Unexpected(String message) {
		super(message);
	}

}
