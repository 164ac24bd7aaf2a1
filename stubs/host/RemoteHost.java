package host;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.norsato.tern.Mapper;
import com.norsato.tern.http.GzipInputWrap;
import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.RemoteSupport;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ext.GeneralCaller;
import com.norsato.tern.remote.ext.HexProducer;
import com.norsato.tern.remote.ext.RequestMapper;
import com.norsato.tern.remote.ext.ResponseMapper;
import com.norsato.tern.remote.ext.Signer;
import com.norsato.tern.util.Misc;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the service container that hosted this library's services; it is not part of the
 * library. An HTTP server on the JDK's com.sun.net.httpserver, bound to 127.0.0.1, that mounts a
 * RemoteSupport under a path and answers each POST the way the library's own HTTP client
 * (remote/ext/HttpTransport) expects: the request and the response are hex-packed by
 * remote/ext/HexProducer over the support's mappers.
 * <p>
 * With a signer, a caller that signed with Z-KEY/Z-SIGN and that the signer accepts reaches the
 * support's auth methods, an unsigned caller its not-auth methods, and a wrong signature gets 403.
 * Without a signer every caller reaches the auth methods.
 */
public class RemoteHost {
	protected final HttpServer m_Server;
	protected Signer m_Signer;

	/**
	 * @param port 0 for any free port
	 */
	public RemoteHost(int port) throws IOException {
		m_Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_Server.start();
	}

	public int getPort() {
		return m_Server.getAddress().getPort();
	}

	public void setSigner(Signer signer) {
		m_Signer = signer;
	}

	public void mount(String path, final RemoteSupport support) {
		final HexProducer producer = new HexProducer() {
			final RequestMapper m_Request = new RequestMapper(support.getMappers());
			final ResponseMapper m_Response = new ResponseMapper(support.getMappers());

			protected Mapper<Request> getRequestMapper() {
				return m_Request;
			}

			protected Mapper<Response> getResponseMapper() {
				return m_Response;
			}
		};
		m_Server.createContext(path, exchange -> {
			try {
				serve(exchange, support, producer);
			} finally {
				exchange.close();
			}
		});
	}

	protected void serve(HttpExchange exchange, RemoteSupport support, HexProducer producer) throws IOException {
		if (!"POST".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(405, -1);
			return;
		}
		Methods<Caller> methods = support.getAuthMethods();
		if (m_Signer != null) {
			String key = exchange.getRequestHeaders().getFirst(AuthInfo.HEAD_Z_KEY);
			if (Misc.isEmpty(key)) {
				methods = support.getNotAuthMethods();
			} else {
				String account = Misc.decodeUrl(key.substring(key.indexOf('-') + 1));
				String sign = m_Signer.sign(account, key + exchange.getRequestURI().getPath(), "MD5");
				if (sign == null || !sign.equals(exchange.getRequestHeaders().getFirst(AuthInfo.HEAD_Z_SIGN))) {
					exchange.sendResponseHeaders(403, -1);
					return;
				}
			}
		}
		Request request;
		try (InputStream in = GzipInputWrap.wrap(exchange.getRequestBody(),
				exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
			request = producer.fetchRequest(in);
		}
		Response response = methods.execute(request, new GeneralCaller(null));
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		producer.make(response, body);
		exchange.getResponseHeaders().set("Content-Type", "text/hex");
		exchange.sendResponseHeaders(200, body.size());
		try (OutputStream out = exchange.getResponseBody()) {
			body.writeTo(out);
		}
	}

	public void stop() {
		m_Server.stop(0);
	}
}
