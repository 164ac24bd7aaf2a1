/*
 * Unchecked exception for version conflicts, with either a free message or one naming the stored
 * version and the expected version.
 */
package com.norsato.tern.exception;

/**
 * 版本冲突。
 */
public class VersionConflict extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public VersionConflict(String message) {
		super(message);
	}

	/**
	 * @param current 已存储的版本
	 * @param expected 调用方期望的版本
	 */
	public VersionConflict(String current, String expected) {
		super("version conflict: current " + current + ", expected " + expected);
	}

}
