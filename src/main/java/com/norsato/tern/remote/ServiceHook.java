/*
 * Callbacks around a method call; the object returned by onBegin is the state later passed to
 * onExecute and onFinish.
 */
package com.norsato.tern.remote;

import com.norsato.tern.exception.BusyException;

/**
 * 在调用Method前后起作用
 */
public interface ServiceHook {

	// 返回State
	Object onBegin() throws BusyException;

	void onExecute(Object state, Caller caller, Request request) throws BusyException;

	void onFinish(Object state, int code);

}
