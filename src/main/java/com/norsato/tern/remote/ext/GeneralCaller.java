/*
 * Minimal Caller that only carries the AuthInfo given at construction: onResult accepts every
 * response by returning true, and waitResult returns at once without blocking.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;

import java.io.IOException;

/**
 * 通用调用者。
 */
public class GeneralCaller implements Caller {

	final AuthInfo m_AuthInfo;

	public GeneralCaller(AuthInfo authInfo) {
		m_AuthInfo = authInfo;
	}

	@Override
	public AuthInfo getAuthInfo() {
		return m_AuthInfo;
	}

	@Override
	public boolean onResult(Response response, Request request) {
		return true;
	}

	@Override
	public void waitResult() throws IOException {
	}

}
