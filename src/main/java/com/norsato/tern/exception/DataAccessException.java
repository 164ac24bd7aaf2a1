/*
 * Unchecked exception for data access failures, built from a message, a cause or both.
 */
package com.norsato.tern.exception;

/**
 * 数据访问异常。
 */
public class DataAccessException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DataAccessException(String message) {
		super(message);
	}

	public DataAccessException(Throwable cause) {
		super(cause);
	}

	public DataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

}
