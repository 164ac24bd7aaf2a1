/*
 * IOException subtype extended by OverSizeException and SeekException, with four constructors that
 * each forward to IOException.
 */
package com.norsato.tern.io;

import java.io.IOException;

/**
 * 本地IO异常
 * 
 * 
 */
public class TernIoException extends IOException {

	private static final long serialVersionUID = 1L;

	public TernIoException() {
		super();
	}

	public TernIoException(String message) {
		super(message);
	}

	public TernIoException(Throwable cause) {
		super(cause);
	}

	public TernIoException(String message, Throwable cause) {
		super(message, cause);
	}

}
