/*
 * Extends Transport with an asynchronous post whose result arrives through a Completion. MockAsync
 * adapts a plain Transport: run performs the blocking post and reports to the completion, and
 * cancel reports an abort at once.
 */
package com.norsato.tern.remote;

import com.norsato.tern.exception.AbortException;
import com.norsato.tern.util.Completion;

import java.io.IOException;

/**
 * 异步请求
 */
public interface AsyncTransport extends Transport{
	/** 异步执行通道，未实现的交给Mock处理：{@link MockAsync} */
	AsyncResponse async(Request request,Completion<Response,Producer> completion);
	
	
	static class MockAsync implements AsyncResponse,Runnable{

		public MockAsync(Transport transport,Request request,Completion<Response,Producer> completion){
			m_Request=request;
			m_Completion=completion;
			m_Transport=transport;
		}

		/**
		 * Always null; the outcome reaches callers only through the completion.
		 */
		public Response getResponse() {
			return null;
		}

		public void cancel() throws IllegalStateException,UnsupportedOperationException{
			m_Request=null;
			m_Completion.failed(new AbortException("主动取消"));
		}

		/** 执行请求，取消后不再回调完成 */
		public void run() {
			Response ret;
			try{
				ret=m_Transport.post(m_Request,m_Completion.getParameter());
			}catch(IOException e){
				m_Completion.failed(e);
				return;
			}
			
			// cancel clears the volatile m_Request, so a post that finishes after cancel does not
			// report completed on top of the abort failure.
			if( m_Request!=null ){
				m_Completion.completed(ret);
			}
		}//run
		
		//====
		final Transport m_Transport;
		//为了取消而用
		volatile Request m_Request;
		final Completion<Response,Producer> m_Completion;

	}//MockAsync
	
	
}
