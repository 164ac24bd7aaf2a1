/*
 * Signals input that breaks the hex encoding, such as a bad mark, a negative length or too many
 * unrecognized bytes.
 */
package com.norsato.tern.serialize;

import java.io.IOException;

/**
 * <p>
 * <code>InvalidEncodingException</code> 用来表示发现无效的编码数据格式。
 */
public class InvalidEncodingException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidEncodingException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvalidEncodingException(String message) {
		super(message);
	}
}
