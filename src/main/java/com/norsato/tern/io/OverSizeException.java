/*
 * TernIoException subtype built with no arguments, a message or a cause, so callers can catch it
 * by its own type.
 */
package com.norsato.tern.io;

/**
 * 超过存储限制异常
 * 
 * 
 */
public class OverSizeException extends TernIoException {

	private static final long serialVersionUID = 1L;

	public OverSizeException() {
		super();
	}

	public OverSizeException(String message) {
		super(message);
	}

	public OverSizeException(Throwable cause) {
		super(cause);
	}

}
