/*
 * Conflict exception narrowed to version mismatches, carrying only a message.
 */
package com.norsato.tern.io;

/**
 * 版本冲突。
 */
public class VersionConflictException extends ConflictException {

	private static final long serialVersionUID = 1L;

	public VersionConflictException(String message) {
		super(message);
	}

}
