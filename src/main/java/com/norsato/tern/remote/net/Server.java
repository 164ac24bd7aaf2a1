/*
 * Runs a socket server that accepts connections, sends each one a challenge, and hands requests
 * from authorized connections to that connection's caller, which runs them on the shared executor.
 * run() builds and initializes the SocketServer under the lock and calls onStart. It then listens
 * outside the lock so that stop() and the setters can reach the server, and it clears the field
 * when listening ends. Connected callers stay in m_Clients from their challenge until close. auth
 * is left to subclasses.
 */
package com.norsato.tern.remote.net;

import com.norsato.tern.Mapper;
import com.norsato.tern.MapperSet;
import com.norsato.tern.net.Connector;
import com.norsato.tern.net.SocketServer;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ext.RequestMapper;
import com.norsato.tern.remote.ext.ResponseMapper;
import com.norsato.tern.util.CowList;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.Executor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract public class Server<E extends Caller> implements Service {
	static final Logger _Logger = LoggerFactory.getLogger(Server.class);
	static final boolean _DebugEnabled = _Logger.isDebugEnabled();

	/**
	 * SocketCaller.execute passes every request through this, with the connection as the caller.
	 */
	protected final Methods<? super E> m_Methods;
	protected final MapperSet m_Mappers;
	protected final Mapper<Request> m_RequestMapper;
	protected final Mapper<Response> m_ResponseMapper;

	/**
	 * Port and address are read by run() at initialization, and changing either while running
	 * stops the server first.
	 */
	protected int m_Port;
	protected String m_Address;
	protected SocketServer m_SocketServer;
	/**
	 * Runs request workers for SocketCaller.submit and the work passed to onAsyncProcess.
	 */
	protected final Executor m_Executor;

	/**
	 * Holds connections whose challenge was sent, and each add or remove is followed by commit().
	 */
	protected final CowList<SocketCaller> m_Clients;

	public Server(Methods<? super E> methods, MapperSet mappers, Executor executor) {
		m_Methods = methods;
		m_Mappers = mappers;
		m_Executor = executor;

		m_RequestMapper = new RequestMapper(mappers);
		m_ResponseMapper = new ResponseMapper(mappers);
		m_Clients = new CowList<SocketCaller>();
	}

	public SocketServer getSocketServer() {
		return m_SocketServer;
	}

	public Methods<? super E> getMethods() {
		return m_Methods;
	}

	/**
	 * The same port is a no-op, and a new port on a running server stops it, so the port is used
	 * only by the next run().
	 */
	public synchronized void setPort(int port) {
		if (port == m_Port)
			return;

		if (m_SocketServer != null)
			stop();

		m_Port = port;
	}

	public synchronized void setAddress(String address) {
		// Compares by reference first, so two nulls count as equal, then by equals.
		if (address == m_Address || (address != null && address.equals(m_Address)))
			return;
		if (m_SocketServer != null)
			stop();
		m_Address = address;
	}

	public void run() throws IOException {
		// The lock covers only setup, so stop() and the setters can take it while listening()
		// runs.
		synchronized (this) {
			if (m_SocketServer != null)
				return;
			m_SocketServer = new SocketServer() {
				@Override
				protected Connector newConnector(Socket s) {
					return Server.this.newConnector(s);
				}

				@Override
				protected void onClose() {
					// onStop runs before the base close logic.
					Server.this.onStop();
					super.onClose();
				}
			};
			// If initialize throws, the field is reset so a later run() can retry, onStart is
			// skipped and the exception still propagates.
			boolean initialized = false;
			try {
				m_SocketServer.initialize(m_Port, m_Address);
				initialized = true;
			} finally {
				if (!initialized)
					m_SocketServer = null;
			}
			onStart();
		}

		// Clearing the field after listening ends, even on an exception, lets run() start again.
		try {
			m_SocketServer.listening();
		} finally {
			synchronized (this) {
				m_SocketServer = null;
			}
		}
	}

	protected void onStart() {
	}

	protected void onStop() {
	}

	/**
	 * A caller joins m_Clients only after its challenge is sent, and if sending fails the error is
	 * logged and null is returned.
	 */
	protected ConnectionOnServer newConnector(Socket s) {
		SocketCaller caller = new SocketCaller(s, this);
		try {
			caller.sendChallenge();
		} catch (IOException e) {
			_Logger.error(e.getMessage(), e);
			return null;
		}
		m_Clients.add(caller);
		m_Clients.commit();
		return caller;
	}

	/**
	 * Only signals the socket server, and run() clears the field once listening ends.
	 */
	public synchronized void stop() {
		if (m_SocketServer != null)
			m_SocketServer.stop();
	}

	public boolean isListening() {
		// Reads the field once into a local so that a concurrent clear can't null it between the
		// check and the call.
		SocketServer ss = m_SocketServer;
		if (ss != null && ss.isListening())
			return true;

		return false;
	}

	public Mapper<Request> getRequestMapper() {
		return m_RequestMapper;
	}

	public Mapper<Response> getResponseMapper() {
		return m_ResponseMapper;
	}

	@Override
	public void onAsyncProcess(Runnable worker) {
		m_Executor.execute(worker);
	}

	@Override
	public void onClose(ConnectionOnServer conn) {
		if (m_Clients.remove(conn))
			m_Clients.commit();
	}

	@Override
	public void onRequest(Request request, ConnectionOnServer conn) {
		// A request from an unauthorized connection closes that connection instead of running.
		if (!conn.isAuthorized()) {
			_Logger.warn("未验证的连接：" + conn);
			conn.close();
			return;
		}
		// The cast holds for connections from newConnector, which builds SocketCaller instances.
		SocketCaller caller = (SocketCaller) conn;
		caller.submit(request);
	}

	/**
	 * Responses arriving at the server are ignored.
	 */
	@Override
	public void onResponse(Response response, ConnectionOnServer conn) {
	}
}
