/*
 * Signals a failure during a remote invocation. When a cause is attached, getStackTrace reports
 * the cause's frames and fillInStackTrace hands back the cause instead of refilling this object's
 * own trace. Without a cause, both methods behave as the parent does.
 */
package com.norsato.tern.remote.exception;

import com.norsato.tern.exception.Unexpected;

/**
 * 调用异常。
 */
public class InvokeException extends Unexpected {

	private static final long serialVersionUID = 1L;

	public InvokeException(String message, Throwable cause) {
		super(message, cause);
	}

	public InvokeException(Throwable cause) {
		super(cause);
	}

	public InvokeException(String message) {
		super(message);
	}

	@Override
	public Throwable fillInStackTrace() {
		Throwable cause = this.getCause();
		if (cause == null) {
			return super.fillInStackTrace();
		}
		return cause;
	}

	@Override
	public StackTraceElement[] getStackTrace() {
		Throwable cause = this.getCause();
		if (cause == null) {
			return super.getStackTrace();
		}
		return cause.getStackTrace();
	}

}
