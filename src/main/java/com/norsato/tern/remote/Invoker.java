/*
 * Contract for remote calls: blocking or asynchronous invoke, shortcuts that build a Request from
 * a command and parameters, request creation, and a replaceable Filter. DEFAULT_FILTER passes
 * requests and responses through unchanged and sorts every error into one of three exception
 * classes by its cause.
 */
package com.norsato.tern.remote;

import com.norsato.tern.remote.exception.ConnectException;
import com.norsato.tern.remote.exception.HttpException;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.remote.exception.ResponseException;
import com.norsato.tern.util.Completion;

import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.UnknownServiceException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public interface Invoker {
	Logger _Logger=LoggerFactory.getLogger(Invoker.class);
	
	Filter DEFAULT_FILTER=new Filter() {
		public Response onError(Exception e,Request r,Invoker invoker){
			// onError never returns. Socket, unknown-host and protocol errors become
			// ConnectException. A SocketTimeoutException whose message is exactly "connect timed
			// out", an HttpException reporting isUnavailable, or an UnknownServiceException
			// becomes ResponseException. Everything else, other timeouts included, becomes
			// InvokeException.
			if( e instanceof SocketException
			 || e instanceof UnknownHostException
			 || e instanceof ProtocolException
			){
				//通知调用者网络异常
				throw new ConnectException(invoker+"",e);
			}else if( e instanceof SocketTimeoutException && "connect timed out".equals( e.getMessage() ) ){
				// BalanceInvoker frees the invoker with state 1 after ConnectException or
				// ResponseException, but with 4 after InvokeException.
				throw new ResponseException(invoker+"",e);
			}else if( e instanceof HttpException && ((HttpException)e).isUnavailable() ){
				throw new ResponseException( invoker+"",e );
			}else if( e instanceof UnknownServiceException ){
				throw new ResponseException( invoker+"",e );
			}else{
				throw new InvokeException(invoker+"",e);
			}
		}//onError
		
		//不拦截请求，应答原样返回
		public Response onReqeust(Request r) { return null; }
		public Response onResponse(Response ret) { return ret; }

	};

	/** 远程调用直接获取结果，阻塞 */
	Response invoke(Request request) throws InvokeException;
	
	/**
	 * 异步调用，结果通过completion回调
	 */
	AsyncResponse invoke(Request request,Completion<Response,Void> completion) throws InvokeException;
	
	/**
	 * 指定服务调用
	 * @param cmd 命令
	 * @param server 服务名
	 * @param params 参数
	 */
	Response invoke(String cmd,String server,Parameter...params) throws InvokeException;
	
	/**
	 * 便准调用
	 * @param cmd 命令
	 * @param params 参数
	 */
	Response invoke(String cmd,Parameter...params) throws InvokeException;
	
	/**
	 * 创建一个指令会话，可得到响应序号
	 * @param cmd 命令
	 * @param server 服务名
	 * @param params 参数
	 */
	Request createRequest(String cmd,String server,Parameter...params);
	
	/**
	 * 创建一个指令会话，可得到响应序号
	 * @param cmd 命令
	 * @param params 参数
	 */
	Request createRequest(String cmd,Parameter...params);
	
	/**   配器连接过程信息过滤,使用{@link #DEFAULT_FILTER}做为默认实现
	  * @return 返回调置之前使用的Filter
	  */
	Filter setFilter(Filter filter);

}//Invoker
