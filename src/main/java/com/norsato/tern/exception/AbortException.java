/*
 * Unchecked exception that stops the current work, built from a message, a cause or both.
 */
package com.norsato.tern.exception;

/**
 * 被中断，停止当前工作。
 */
public class AbortException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public AbortException(String message) {
		super(message);
	}

	public AbortException(Throwable cause) {
		super(cause);
	}

	public AbortException(String message, Throwable cause) {
		super(message, cause);
	}

}
