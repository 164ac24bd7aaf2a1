/*
 * Unchecked exception for flow control when the system is busy.
 */
package com.norsato.tern.exception;

/**
 * 忙，流控。
 */
public class BusyException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BusyException(String message) {
		super(message);
	}

}
