/*
 * An IOException raised when the remote side has no object for the request.
 */
package com.norsato.tern.remote.exception;

import java.io.IOException;

/**
 * 远端找不到对象。
 */
public class NotFoundException extends IOException {

	private static final long serialVersionUID = 1L;

	public NotFoundException(String message) {
		super(message);
	}

}
