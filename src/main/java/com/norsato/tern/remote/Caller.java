/*
 * Callback contract receiving each result with its request, plus waiting and auth access.
 */
package com.norsato.tern.remote;

import java.io.IOException;

public interface Caller {
	/**
	 * 回叫方法
	 */
	boolean onResult(Response ret,Request r);
	
	void waitResult() throws IOException;
	
	AuthInfo getAuthInfo();
	
}
