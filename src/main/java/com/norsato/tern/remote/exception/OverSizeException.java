/*
 * Remote-package subtype of the io package's OverSizeException that only forwards its constructors
 * to that parent.
 */
package com.norsato.tern.remote.exception;

/**
 * 超大流限定.
 */
public class OverSizeException extends com.norsato.tern.io.OverSizeException {

	private static final long serialVersionUID = 1L;

	public OverSizeException() {
	}

	public OverSizeException(String message) {
		super(message);
	}

	public OverSizeException(Throwable cause) {
		super(cause);
	}

}
