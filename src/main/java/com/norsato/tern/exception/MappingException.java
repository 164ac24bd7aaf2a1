/*
 * Unchecked exception for mapping failures, built from a message, a cause or both.
 */
package com.norsato.tern.exception;

/**
 * 映射异常。
 */
public class MappingException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public MappingException(String message) {
		super(message);
	}

	public MappingException(Throwable cause) {
		super(cause);
	}

	public MappingException(String message, Throwable cause) {
		super(message, cause);
	}

}
