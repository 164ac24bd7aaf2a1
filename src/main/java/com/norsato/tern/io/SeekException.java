/*
 * TernIoException subtype built from a message, a cause or both; it has no no-argument
 * constructor.
 */
package com.norsato.tern.io;

/**
 * 设备无法Seek
 * 
 * 
 */
public class SeekException extends TernIoException {

	private static final long serialVersionUID = 1L;

	public SeekException(String message) {
		super(message);
	}

	public SeekException(Throwable cause) {
		super(cause);
	}

	public SeekException(String message, Throwable cause) {
		super(message, cause);
	}

}
