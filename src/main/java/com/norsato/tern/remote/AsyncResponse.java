/*
 * Handle for a pending asynchronous call: cancelable, with getResponse for the result.
 */
package com.norsato.tern.remote;

import com.norsato.tern.util.Cancelable;

/**
  * 延迟响应
  *
  */
public interface AsyncResponse extends Cancelable{
	Response getResponse();

	//cancel 继承Cancelable
	
}
