/*
 * An InvokeException for a failed connection, carrying the underlying cause.
 */
package com.norsato.tern.remote.exception;

/**
 * 连接异常。
 */
public class ConnectException extends InvokeException {

	private static final long serialVersionUID = 1L;

	public ConnectException(String message, Throwable cause) {
		super(message, cause);
	}

}
