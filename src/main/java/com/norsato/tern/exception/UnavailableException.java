/*
 * BusyException subtype for an unavailable service, so code that catches BusyException also
 * catches it.
 */
package com.norsato.tern.exception;

/**
 * 服务不可用，忙的一种。
 */
public class UnavailableException extends BusyException {

	private static final long serialVersionUID = 1L;

	public UnavailableException(String message) {
		super(message);
	}

}
