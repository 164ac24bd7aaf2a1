/*
 * An IOException subclass, caught by any IOException handler; its constructors forward the
 * optional message or cause.
 */
package com.norsato.tern.remote;

import java.io.IOException;

/**
 * 无法连接远程的异常。
 * 
 */
@SuppressWarnings("serial")
public class ConnectionException extends IOException {

	public ConnectionException() {
	}

	public ConnectionException(String p_Message) {
		super(p_Message);
	}

	public ConnectionException(Throwable p_Cause) {
		super(p_Cause);
	}
}
