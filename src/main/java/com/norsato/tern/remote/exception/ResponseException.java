/*
 * Invocation failure that carries a numeric response status. Built from a Response, it copies that
 * response's message and status. The cause-based constructors use Response.errorCode(65535) as the
 * status instead.
 */
package com.norsato.tern.remote.exception;

import com.norsato.tern.remote.Response;

/**
 * 响应异常。
 */
public class ResponseException extends InvokeException {

	private static final long serialVersionUID = 1L;

	private final int m_Status;

	public ResponseException(String message, Throwable cause) {
		super(message, cause);
		m_Status = Response.errorCode(65535);
	}

	public ResponseException(Response response) {
		super(response.getMessage());
		m_Status = response.getStatus();
	}

	public ResponseException(Throwable cause) {
		super(cause);
		m_Status = Response.errorCode(65535);
	}

	public int getStatus() {
		return m_Status;
	}

	/**
	 * Derives the code from the stored status through Response, so it always agrees with
	 * getStatus.
	 */
	public int getErrorCode() {
		return Response.getErrorCodeByStatus(m_Status);
	}

	public String getErrorMessage() {
		return this.getMessage();
	}

}
