/*
 * UnsupportedOperationException subtype for unsupported operations, built with no argument, a
 * message or a cause.
 */
package com.norsato.tern.exception;

/**
 * 不支持的操作。
 */
public class UnsupportedException extends UnsupportedOperationException {

	private static final long serialVersionUID = 1L;

	public UnsupportedException() {
		super();
	}

	public UnsupportedException(String message) {
		super(message);
	}

	public UnsupportedException(Throwable cause) {
		super(cause);
	}

}
