/*
 * Caller that only keeps the AuthInfo given at construction; onResult always returns true, and
 * waitResult returns at once.
 */
package com.norsato.tern.remote;

import java.io.IOException;

public class GeneralCaller implements Caller {

	private AuthInfo authInfo;

	public GeneralCaller(AuthInfo authInfo) {
		this.authInfo = authInfo;
	}

	public AuthInfo getAuthInfo() {
		return authInfo;
	}

	@Override
	public boolean onResult(Response response, Request request) {
		return true;
	}

	public void waitResult() throws IOException {
	};
}
