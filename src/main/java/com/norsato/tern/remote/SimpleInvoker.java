/*
 * Sends requests to one service endpoint through a Transport and returns the responses, using a
 * Producer built over request and response mappers made from the given MapperSet. A synchronous
 * invoke first asks the Filter for a ready answer. Otherwise it takes an optional quota, posts
 * through the transport, and passes the result to the Filter. Busy and unavailable statuses become
 * exceptions, and an IOException is offered to Filter.onError for a compensating response. The
 * asynchronous invoke uses the transport's own async call when it is an AsyncTransport; otherwise
 * it runs the synchronous path on the executor or a new thread. Every created request takes the
 * next number from one shared atomic counter.
 */
package com.norsato.tern.remote;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.exception.AbortException;
import com.norsato.tern.exception.BusyException;
import com.norsato.tern.exception.CompletionException;
import com.norsato.tern.exception.UnavailableException;
import com.norsato.tern.remote.exception.InvokeException;
import com.norsato.tern.remote.ext.HexProducer;
import com.norsato.tern.remote.ext.RequestMapper;
import com.norsato.tern.remote.ext.ResponseMapper;
import com.norsato.tern.util.Completion;
import com.norsato.tern.util.Misc;
import com.norsato.tern.util.Quotas;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 使用一个Transport完成请求/响应处理,Invoker一个服务站点的调用器
 * Mapper是一个无状态对象,可以放在父级,Producer不是无状态的(调用容器),因此它属于每个调用器
 * 如果调用失败，会使用filter.onError处理并补偿
 * 
 *
 */
public class SimpleInvoker implements Invoker, Quotas.Governable {
	
	/** 默认流控,通过系统属性 com.norsato.tern.remote.SimpleInvoker.DefaultQuotas 配置
	 * 
	 *
	 */
	public static class DefaultQuotas {
		/**
		 * Null when the property is missing or not positive; it is read once, at class
		 * initialisation, and every new invoker starts with it.
		 */
		public static Quotas _Default;
		static {
			// A value of 50 gives a SimpleQuotas(50); 0 is the fallback, so an absent or
			// non-positive setting leaves no default.
			int defq = Misc.toInt(System.getProperty("com.norsato.tern.remote.SimpleInvoker.DefaultQuotas"),0);
			if(defq>0) {
				_Default = new Quotas.SimpleQuotas(defq);
			}else {
				_Default = null;
			}
		}
	}
	
	/**
	 * incrementAndGet is used, so the first request gets ordinal 1, and concurrent callers never
	 * share a number.
	 */
	final AtomicInteger m_Ordinal;//并发安全的ordinal生成器

	/** transport同步方式处理请求并同步返回处理结果 */
	final Transport m_Transport;

	/**
	 * Both mappers are built once in the constructor and are also what m_Producer returns through
	 * its overridden getters.
	 */
	final Mapper<Request> m_RequestMapper;
	final Mapper<Response> m_ResponseMapper;
	
	/** 流控 */
	protected Quotas m_Quotas ;

	/**
	 * Null turns flow control off; invoke reads the field once per call, so a change takes effect
	 * on the next call.
	 */
	public void setQuotas(Quotas m_Quotas) {
		this.m_Quotas = m_Quotas;
	}

	public Mapper<Request> getRequestMapper() {
		return m_RequestMapper;
	}

	public Mapper<Response> getResponseMapper() {
		return m_ResponseMapper;
	}

	public Producer getProducer() {
		return m_Producer;
	}
	
	public Transport getTransport() {
		return m_Transport;
	}

	/**
	 * When null, each asynchronous call on a non-async transport starts its own thread.
	 */
	final Executor m_Executor;

	/** executor用于在非异步Transport上执行异步调用,为null时新建线程 */
	public SimpleInvoker(Transport transport, MapperSet mappers, Executor executor) {
		
		//环境配置里设置了默认流控，那么默认使用此流控
		m_Executor = executor;
		m_Transport = transport;

		// mappers may be null here, since the URL-only constructor passes null through.
		m_RequestMapper = new RequestMapper(mappers);
		m_ResponseMapper = new ResponseMapper(mappers);

		m_Ordinal = new AtomicInteger();
		// Applies the process-wide default, which may be null.
		setQuotas(DefaultQuotas._Default);
	}

	public SimpleInvoker(Transport transport, MapperSet mappers) {
		this(transport, mappers, null);
	}

	/**
	 * The factory resolves the URL with no account or passcode.
	 */
	public SimpleInvoker(String serviceUrl, MapperSet mappers) {
		this(TransportFactory.getTransport(serviceUrl, null, null), mappers, null);
	}

	public SimpleInvoker(String serviceUrl) {
		this(TransportFactory.getTransport(serviceUrl, null, null), null, null);
	}

	/**
	 * Volatile so a Filter swapped by setFilter is seen by threads already running invoke or async
	 * callbacks; setFilter never stores null.
	 */
	volatile Filter m_Filter = DEFAULT_FILTER;

	/** 设置Filter并返回老的Filter */
	public Filter setFilter(Filter filter) {
		final Filter old = m_Filter;
		m_Filter = filter == null ? DEFAULT_FILTER : filter;
		return old;
	}

	/**
	 * One Producer per invoker; it is passed to every post and is returned as the parameter of the
	 * async Completion.
	 */
	final Producer m_Producer = new HexProducer() {
		protected Mapper<Request> getRequestMapper() {
			return m_RequestMapper;
		}

		protected Mapper<Response> getResponseMapper() {
			return m_ResponseMapper;
		}
	};

	public Response invoke(Request req) throws InvokeException {

		// A non-null answer from the filter skips the quota, the timing and the transport
		// entirely.
		Response response = m_Filter.onReqeust(req);
		if (response != null)
			return response;

		// t stays 0 unless debug logging is on; then it is turned into the elapsed milliseconds
		// after the post.
		long t = 0;
		if (_Logger.isDebugEnabled()) {
			t = System.currentTimeMillis();
		}

		// Read into a local so the same Quotas object that was used is also the one refunded.
		final Quotas q = m_Quotas;
		if (q != null) {// 执行流控
			// One unit is taken before the post, and the finally block refunds it on every exit,
			// including the busy or unavailable exceptions below.
			q.use(this, 1);
		}
		try {
			response = m_Transport.post(req, m_Producer);
			response = m_Filter.onResponse(response);
			if (_Logger.isDebugEnabled()) {
				t = System.currentTimeMillis() - t;
				_Logger.debug("post '" + req.method + "' (ms)" + t);
			}
			// A null response is returned as is; a busy status is checked before unavailable.
			if (response != null) {
				// 根据状态代码处理并抛出异常
				if (response.isBusy()) {
					throw new BusyException(response.getMessage());// 流控
				} else if (response.isUnavailable()) {
					throw new UnavailableException(response.getMessage());
				}
			}
			return response;
		} catch (IOException e) {
			// onError may compensate with its own response; otherwise the IOException is wrapped
			// with this invoker's toString as the message.
			response = m_Filter.onError(e, req, this);
			if (response != null)
				return response;

			throw new InvokeException(String.valueOf(this), e);
		}finally {
			if (q != null) {
				q.refund(this);
			}
		}
	}

	/**
	 * Returned when the filter has already answered, so cancel always throws because nothing is
	 * pending.
	 */
	public static class ReadyResponse implements AsyncResponse {

		final Response m_Response;

		public ReadyResponse(Response response) {
			this.m_Response = response;
		}

		public Response getResponse() {
			return m_Response;
		}

		public void cancel() throws IllegalStateException, UnsupportedOperationException {
			throw new CompletionException("已完成");
		}
	}

	/**
	 * Runs the synchronous invoke as a Runnable and reports only through the Completion;
	 * getResponse always gives null.
	 */
	public static class MockAsync implements AsyncResponse, Runnable {

		final Invoker m_Invoke;
		volatile Request m_Request;
		final Completion<Response, Void> m_Completion;

		public MockAsync(Invoker invoke, Request request, Completion<Response, Void> completion) {
			this.m_Request = request;
			this.m_Completion = completion;
			this.m_Invoke = invoke;
		}

		public Response getResponse() {
			return null;
		}

		public void cancel() throws IllegalStateException, UnsupportedOperationException {
			// Clearing the request marks the call cancelled, so run will not report a result after
			// this failure.
			m_Request = null;
			m_Completion.failed(new AbortException("主动取消"));
		}

		public void run() {
			Response res;
			try {
				// A RuntimeException from invoke is reported as a failure instead of escaping the
				// worker thread.
				res=m_Invoke.invoke(m_Request);
			} catch (RuntimeException e) {
				m_Completion.failed(e);
				return;
			}
			// The result is dropped if cancel ran while invoke was in progress.
			if(m_Request!=null) {
				m_Completion.completed(res);
			}
		}

	}
	
	public AsyncResponse invoke(Request request, final Completion<Response, Void> completion) throws InvokeException {
		Response response = m_Filter.onReqeust(request);
		if (response != null) {// 直接返回完成标记
			// The caller's completion is invoked on the calling thread before the ReadyResponse is
			// returned.
			completion.completed(response);
			return new ReadyResponse(response);

		} else if (m_Transport instanceof AsyncTransport) {

			// 使用异步模式执行,成功时触发onResponse,失败时触发onError
			final Request r = request;
			// The adapter applies onResponse before the caller's completion, and on failure lets
			// onError turn the exception into a successful result.
			Completion<Response, Producer> pending = new Completion<Response, Producer>() {

				public boolean completed(Response result) {
					result = m_Filter.onResponse(result);
					return completion.completed(result);
				}

				public boolean failed(Exception exception) {
					final Response res = m_Filter.onError(exception, r, SimpleInvoker.this);
					if (res != null)
						return completion.completed(res);
					return completion.failed(exception);
				}

				// The async transport gets this invoker's producer through the Completion
				// parameter.
				public Producer getParameter() {
					return m_Producer;
				}
			};
			final AsyncResponse ret = ((AsyncTransport) m_Transport).async(request, pending);

			return ret;

		} else {// 兼容普通的同步调用
			MockAsync mock=new MockAsync(this, request, completion);
			// 启动新线程执行同步处理
			if (m_Executor == null) {
				// The thread name uses the mock's default toString.
				Thread t = new Thread(mock, "invoke-" + mock);
				t.start();
			} else {
				m_Executor.execute(mock);
			}
			// Returned at once, while the call may still be running; results arrive only through
			// completion.
			return mock;
		}
	}

	public Response invoke(String method, Parameter... ps) throws InvokeException {
		return invoke(new Request(m_Ordinal.incrementAndGet(), method, ps));
	}

	/** 创建新请求,但是不直接执行 */
	public Request createRequest(String method, Parameter... ps) {
		// This shares the counter with invoke, so numbers taken for requests that are never run
		// leave gaps among the invoked ones.
		return new Request(m_Ordinal.incrementAndGet(), method, ps);
	}

	public Response invoke(String method, String ns, Parameter... ps) throws InvokeException {
		return invoke(new Request(ns, m_Ordinal.incrementAndGet(), method, ps));
	}

	public Request createRequest(String method, String ns, Parameter... ps) {
		return new Request(ns, m_Ordinal.incrementAndGet(), method, ps);
	}

	@Override
	public String toString() {
		// This text is also the message of InvokeException on transport failure.
		if(m_Quotas!=null) {
			return "{ord:" + m_Ordinal +","+"quotas:"+m_Quotas+";tp:"+ m_Transport + "}";
		}
		return "{ord:" + m_Ordinal +";tp:"+ m_Transport + "}";
	}

	/**
	 * Two invokers are equal when transport and both mappers are equal; any other object is
	 * compared through the transport's equals.
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof SimpleInvoker) {
			final SimpleInvoker inv = (SimpleInvoker) obj;
			return eq(m_Transport, inv.m_Transport) && eq(m_RequestMapper, inv.m_RequestMapper)
					&& eq(m_ResponseMapper, inv.m_ResponseMapper);
		}
		return m_Transport.equals(obj);
	}

	/**
	 * Null-tolerant equality: two nulls match, and a null first argument matches only null.
	 */
	private boolean eq(Object a, Object b) {
		if (a == b)
			return true;
		if (a != null && a.equals(b))
			return true;
		return false;
	}

	/**
	 * Manual smoke test against a local HTTP endpoint, http://127.0.0.1 or the URL given as the
	 * first argument.
	 */
	public static void main(String[] args) {
		Transport tp = TransportFactory.getTransport(args.length > 0 ? args[0] : "http://127.0.0.1", null, null);
		System.out.println(tp);
		Invoker inv = new SimpleInvoker(tp, null);
		Response ret = inv.invoke("searchPlace", Parameter.valueOf("start", "广州 示例大厦"), Parameter.valueOf("dest", "广州 天河"));
		System.out.println(ret);
	}

}
