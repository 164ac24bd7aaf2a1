/*
 * Callbacks a server-side connection uses to report requests, responses and closure, hand off
 * async work, fetch its mappers and check authentication.
 */
package com.norsato.tern.remote.net;

import com.norsato.tern.Mapper;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;

public interface Service {

	void onClose(ConnectionOnServer conn);

	void onRequest(Request request, ConnectionOnServer conn);

	void onResponse(Response response, ConnectionOnServer conn);

	void onAsyncProcess(Runnable worker);

	Mapper<Request> getRequestMapper();

	Mapper<Response> getResponseMapper();

	/**
	 * Returns whether the connection's account, salt and sign are accepted.
	 */
	boolean auth(ConnectionOnServer conn, String account, String salt, String sign);

	/**
	 * A no-op instance that ignores every event, drops async workers without running them, has no
	 * mappers and accepts any auth.
	 */
	Service _nil = new Service() {
		@Override
		public void onRequest(Request request, ConnectionOnServer conn) {
		}

		@Override
		public void onResponse(Response response, ConnectionOnServer conn) {
		}

		@Override
		public void onAsyncProcess(Runnable worker) {
		}

		@Override
		public void onClose(ConnectionOnServer conn) {
		}

		@Override
		public Mapper<Request> getRequestMapper() {
			return null;
		}

		@Override
		public Mapper<Response> getResponseMapper() {
			return null;
		}

		@Override
		public boolean auth(ConnectionOnServer conn, String account, String token, String sign) {
			return true;
		}
	};

}
