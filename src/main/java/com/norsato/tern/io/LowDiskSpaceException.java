/*
 * InterruptedIOException subtype, so handlers for that type or for IOException catch it; carries
 * an optional message.
 */
package com.norsato.tern.io;

import java.io.InterruptedIOException;

public class LowDiskSpaceException extends InterruptedIOException {

	private static final long serialVersionUID = 1L;

	public LowDiskSpaceException() {
		super();
	}

	public LowDiskSpaceException(String message) {
		super(message);
	}

}
