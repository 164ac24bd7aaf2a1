/*
 * A StorageException for a storage operation that cannot be used.
 */
package com.norsato.tern.storage.ext;

/**
 * 存储的功能不可用。
 */
public class UnavailableException extends StorageException {

	private static final long serialVersionUID = 1L;

	public UnavailableException(String message) {
		super(message);
	}

}
