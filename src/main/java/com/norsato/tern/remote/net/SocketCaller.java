/*
 * Runs requests for one server connection and sends their results back over the socket. submit
 * queues work on the owning Server's executor, execute runs the Server's Methods with this
 * connection as the caller, and onResult writes the response, using status 132 on oversize
 * results. It also acts as its own AuthInfo, built from the socket's string form.
 */
package com.norsato.tern.remote.net;

import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.exception.OverSizeException;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.RejectedExecutionException;

public class SocketCaller extends ConnectionOnServer implements Caller, Runnable, AuthInfo {
	/**
	 * Holds the request taken by run(), and is null when this object is free to act as the worker.
	 */
	volatile Request m_Request;

	public SocketCaller(Socket s, Service service) {
		super(s, service);
	}

	public void submit(final Request request) {
		Runnable worker = this;
		// The first pending request reuses this object as the worker, and if one is already
		// pending a separate Runnable carries the new request.
		if (m_Request == null) {
			m_Request = request;
		} else {
			worker = new Runnable() {
				@Override
				public void run() {
					execute(request);
				}
			};
		}
		try {
			Server server = (Server) m_Service;
			server.m_Executor.execute(worker);
		} catch (RejectedExecutionException e) {
			// Frees the slot so that the rejected request doesn't block later reuse of this
			// worker.
			if (worker == this)
				m_Request = null;
			_Logger.warn(request + " " + e, e);
			// 131: executor rejected the request (server busy)
			Response response = new Response(request.id, 131, e.getMessage());
			onResult(response, request);
		}
	}

	@Override
	public AuthInfo getAuthInfo() {
		return this;
	}

	@Override
	public boolean onResult(Response response, Request request) {
		// A null response or status -32768 means no reply is sent, and counts as success.
		if (response == null || -32768 == response.status) {
			if (_TraceEnabled)
				_Logger.trace("不响应请求：{}", request);
			return true;
		}

		try {
			try {
				send(response);
				return true;
			} catch (OverSizeException e) {
				// An oversize result is replaced by status 132 and reported as a failure.
				response = new Response(response.id, 132, "结果数据过量");
				send(response);
				_Logger.error(request == null ? "<null>" : request.getDetail(), e);
				return false;
			}
		} catch (Throwable e) {
			// For example, status 131 is 0x83, so a failed send keeps the connection, while status
			// 0 would close it.
			_Logger.error(request == null ? "<null>" : request.getDetail(), e);
			// keep the connection open when the status carries the 0x80 flag
			if (128 != (0x80 & response.status))
				close();
			return false;
		}
	}

	@Override
	public void run() {
		execute(m_Request);
		m_Request = null;
	}

	protected void execute(Request request) {
		Server server = (Server) m_Service;
		Response response = server.m_Methods.execute(request, this);
		onResult(response, request);
	}

	@Override
	public String getAccount() {
		return this.getId();
	}

	@Override
	public String getAgent() {
		return this.getId();
	}

	@Override
	public String getId() {
		return m_Socket.toString();
	}

	@Override
	public String getSign() {
		return null;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}

	@Override
	public String getToken() {
		return m_Salt;
	}

	@Override
	public boolean isAuth() {
		return true;
	}

	@Override
	public void waitResult() throws IOException {
	}

	@Override
	public int getPolicy() {
		return 0;
	}

	@Override
	public String getBiz() {
		return null;
	}
}
