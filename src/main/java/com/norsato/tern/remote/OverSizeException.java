package com.norsato.tern.remote;

import java.io.IOException;

/**
 * Extends IOException, so handlers for I/O errors also catch it.
 */
@SuppressWarnings("serial")
public class OverSizeException extends IOException {

	public OverSizeException() {
	}

	public OverSizeException(String p_Message) {
		super(p_Message);
	}

	public OverSizeException(Throwable p_Cause) {
		super(p_Cause);
	}
}
