/*
 * I/O exception for an unavailable service that a caller may retry on another node; the
 * constructors mirror the parent's message and cause forms.
 */
package com.norsato.tern.io;

/**
 * 服务不可用，可以换一个节点再试。
 */
public class ServiceUnavailableException extends TernIoException {

	private static final long serialVersionUID = 1L;

	public ServiceUnavailableException() {
		super();
	}

	public ServiceUnavailableException(String message) {
		super(message);
	}

	public ServiceUnavailableException(Throwable cause) {
		super(cause);
	}

	public ServiceUnavailableException(String message, Throwable cause) {
		super(message, cause);
	}

}
