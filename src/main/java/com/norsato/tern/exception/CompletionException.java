/*
 * IllegalStateException subtype for changes attempted on something already completed.
 */
package com.norsato.tern.exception;

/**
 * 已经完成，不能再改变。
 */
public class CompletionException extends IllegalStateException {

	private static final long serialVersionUID = 1L;

	public CompletionException(String message) {
		super(message);
	}

}
