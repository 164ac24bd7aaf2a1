/*
 * DataAccessException subtype that carries a checked exception as its cause, with an optional
 * message.
 */
package com.norsato.tern.exception;

/**
 * 把受检异常包装成数据访问异常。
 */
public class WrapToDataAccessException extends DataAccessException {

	private static final long serialVersionUID = 1L;

	public WrapToDataAccessException(Throwable cause) {
		super(cause);
	}

	public WrapToDataAccessException(String message, Throwable cause) {
		super(message, cause);
	}

}
