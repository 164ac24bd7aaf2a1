package com.norsato.tern.remote;

import com.norsato.tern.remote.exception.InvokeException;

/**
 * 请求过滤
 */
public interface Filter {

	/**
	 * 请求发送过滤，如果返回非null，则忽略发送，直接返回Response
	 */
	Response onReqeust(Request request) throws InvokeException;
	
	/**
	 * 如果有异常，按此逻辑处理
	 * @param e 主发生的异常
	 * @param request 主请求，
	 * @param invoker 便于获取更多信息
	 */
	Response onError(Exception e,Request request,Invoker invoker) throws InvokeException;
	
	/**
	 * 应答过滤
	 */
	Response onResponse(Response ret) throws InvokeException;
	
}
