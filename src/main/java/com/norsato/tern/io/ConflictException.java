/*
 * I/O exception for a write conflict, carrying only a message.
 */
package com.norsato.tern.io;

/**
 * 写入冲突。
 */
public class ConflictException extends TernIoException {

	private static final long serialVersionUID = 1L;

	public ConflictException(String message) {
		super(message);
	}

}
