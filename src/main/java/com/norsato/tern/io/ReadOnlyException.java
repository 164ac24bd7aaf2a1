/*
 * I/O exception for writing to something read-only, message only.
 */
package com.norsato.tern.io;

/**
 * 只读，不能写入。
 */
public class ReadOnlyException extends TernIoException {

	private static final long serialVersionUID = 1L;

	public ReadOnlyException(String message) {
		super(message);
	}

}
