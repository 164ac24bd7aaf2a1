/*
 * An IOException that keeps the HTTP status, so callers can tell temporary gateway or service
 * failures from other errors.
 */
package com.norsato.tern.remote.exception;

import java.io.IOException;

/**
 * HTTP状态异常。
 */
public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;

	private final int m_Status;

	public HttpException(int status, String message) {
		// The message becomes the status followed by the text, for example "503 busy".
		super(status + " " + message);
		m_Status = status;
	}

	public int getStatus() {
		return m_Status;
	}

	/**
	 * @return 服务端暂时不可用（502、503、504）
	 */
	public boolean isUnavailable() {
		return 502 == m_Status || 503 == m_Status || 504 == m_Status;
	}

}
