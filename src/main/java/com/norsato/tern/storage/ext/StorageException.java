/*
 * An unchecked exception for storage failures, so it passes through callers without throws
 * clauses.
 */
package com.norsato.tern.storage.ext;

/**
 * 存储异常。
 */
public class StorageException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public StorageException(String message) {
		super(message);
	}

	public StorageException(Throwable cause) {
		super(cause);
	}

	public StorageException(String message, Throwable cause) {
		super(message, cause);
	}

}
