/*
 * Unchecked exception for flow control when a quota has been exceeded.
 */
package com.norsato.tern.exception;

/**
 * 超过配额，流控。
 */
public class OverquotaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public OverquotaException(String message) {
		super(message);
	}

}
