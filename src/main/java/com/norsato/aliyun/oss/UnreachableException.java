/*
 * Signals that the OSS service can't be reached, as a kind of ServiceUnavailableException, with an
 * optional cause.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.io.ServiceUnavailableException;

/**
 * OSS服务无法访问。
 */
public class UnreachableException extends ServiceUnavailableException {

	private static final long serialVersionUID = 1L;

	public UnreachableException(String message) {
		super(message);
	}

	public UnreachableException(String message, Throwable cause) {
		super(message, cause);
	}

}
