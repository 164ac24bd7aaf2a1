package host;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Resource;

import com.norsato.aliyun.oss.shanzhai.LeastOssAuthorizer;
import com.norsato.aliyun.oss.shanzhai.OssService;
import com.norsato.tern.KvPair;
import com.norsato.tern.Mapper;
import com.norsato.tern.Persistent;
import com.norsato.tern.UniteId;
import com.norsato.tern.annotation.PersistenceId;
import com.norsato.tern.array.LabelSetHub;
import com.norsato.tern.counter.array.MasterCounterHub;
import com.norsato.tern.log.array.LoggerHub;
import com.norsato.tern.manage.master.impl.MasterLocal;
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
import com.norsato.tern.restful.RestfulHeaders;
import com.norsato.tern.restful.RestfulMap;
import com.norsato.tern.restful.RestfulParams;
import com.norsato.tern.restful.RestfulRequest;
import com.norsato.tern.restful.RestfulResponse;
import com.norsato.tern.restful.RestfulSupport;
import com.norsato.tern.search.endpoint.SearcherEndpoint;
import com.norsato.tern.storage.ext.StorageVolumeExt;
import com.norsato.tern.support.BusinessDi;
import com.norsato.tern.support.PersisterEndpoint;
import com.norsato.tern.support.SimpleDataHub;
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
 * <p>
 * A RestfulSupport is mounted too: each exchange is handed to it as a RestfulRequest and a
 * RestfulResponse, the way the container did.
 * <p>
 * {@link #main} starts the library's services over a SimpleDataHub in a data folder.
 */
public class RemoteHost {
	static final Timer _Timer = new Timer("RemoteHost-async", true);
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

	/**
	 * The support gets the raw path with the mount path in it. Its STATUS_NONE answers 404, STATUS_ASYNC
	 * leaves the exchange open, and any other code is sent with an empty body unless a body was sent.
	 */
	public void mount(String path, final RestfulSupport support) {
		m_Server.createContext(path, exchange -> {
			Exchange ex = new Exchange(exchange);
			int status;
			try {
				status = support.handle(ex, ex);
			} catch (IOException | RuntimeException e) {
				status = RestfulSupport.STATUS_INTERNAL_ERROR;
			}
			if (status != RestfulSupport.STATUS_ASYNC) {
				ex.finish(status == RestfulSupport.STATUS_NONE ? RestfulSupport.STATUS_NOT_FOUND : status);
			}
		});
	}

	/**
	 * One exchange as a request and its response. Parameters come from the raw query, URL-decoded;
	 * header names are looked up regardless of case, and x-oss-* header values are URL-decoded.
	 */
	protected static class Exchange implements RestfulRequest, RestfulResponse {
		final HttpExchange m_Exchange;
		final RestfulMap m_Params = new RestfulMap();
		final RestfulMap m_Headers = new RestfulMap() {
			public KvPair<String, String> get(String key) {
				return super.get(key.toLowerCase());
			}

			public String getParam(String name) { // getHeader reads through it
				return super.getParam(name.toLowerCase());
			}
		};
		int m_Status = RestfulSupport.STATUS_OK;
		long m_Length;
		boolean m_Sent;

		Exchange(HttpExchange exchange) {
			m_Exchange = exchange;
			String query = exchange.getRequestURI().getRawQuery();
			if (query != null) {
				for (String kv : query.split("&")) {
					int i = kv.indexOf('=');
					if (!kv.isEmpty()) {
						m_Params.put(Misc.decodeUrl(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : Misc.decodeUrl(kv.substring(i + 1)));
					}
				}
			}
			for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
				String name = e.getKey().toLowerCase(), value = e.getValue().get(0);
				// the client URL-encodes the values of the headers it is given (OssApi.encodeHead)
				m_Headers.put(name, name.startsWith("x-oss-") ? Misc.decodeUrl(value) : value);
			}
		}

		public String getVerb() {
			return m_Exchange.getRequestMethod();
		}

		public String getUri() {
			return m_Exchange.getRequestURI().getRawPath();
		}

		public RestfulParams getParams() {
			return m_Params;
		}

		public RestfulHeaders getHeaders() {
			return m_Headers;
		}

		public InputStream getContent() throws IOException {
			return GzipInputWrap.wrap(m_Exchange.getRequestBody(), m_Headers.getHeader("Content-Encoding"));
		}

		/**
		 * Sends a 204 after the given seconds unless the support has answered by then.
		 */
		public void setAsync(int seconds) {
			_Timer.schedule(new TimerTask() {
				public void run() {
					finish(RestfulSupport.STATUS_NO_CONTENT);
				}
			}, seconds * 1000L);
		}

		public void setHeader(String name, String value) {
			if ("Content-Length".equalsIgnoreCase(name)) {
				m_Length = Long.parseLong(value);
				if (!HEAD.equals(getVerb())) {
					return;
				}
			}
			m_Exchange.getResponseHeaders().set(name, value);
		}

		public void setStatus(int status) {
			m_Status = status;
		}

		public synchronized OutputStream openOutput() throws IOException {
			if (m_Sent) {
				throw new EOFException("answered already"); // e.g. by setAsync's timeout
			}
			m_Sent = true;
			m_Exchange.sendResponseHeaders(m_Status, HEAD.equals(getVerb()) ? -1 : m_Length);
			return m_Exchange.getResponseBody();
		}

		public void send(InputStream in) throws IOException {
			try (OutputStream out = openOutput()) {
				if (in != null) {
					in.transferTo(out);
				}
			}
		}

		public void send(ByteBuffer buf) throws IOException {
			if (m_Length <= 0) {
				m_Length = buf.remaining();
			}
			try (OutputStream out = openOutput()) {
				Channels.newChannel(out).write(buf);
			}
		}

		synchronized void finish(int status) {
			if (!m_Sent) {
				m_Sent = true;
				try {
					m_Exchange.sendResponseHeaders(status, -1);
				} catch (IOException e) {
				}
				m_Exchange.close();
			}
		}
	}

	/** The record type the demo PersisterEndpoint serves. */
	public static class Note implements Persistent {
		@Resource(type = PersistenceId.class)
		public String id;
		@Resource
		public String text;

		public UniteId getPersistenceId() {
			return UniteId.valueOf(id, "Note", null);
		}
	}

	/**
	 * Arguments: port (default 8080) and data folder (default "data"). Builds a SimpleDataHub in the
	 * folder and mounts on 127.0.0.1 the OSS-style service over the hub's volume, a MasterLocal, a
	 * SearcherEndpoint, the hub's counters and loggers and a PersisterEndpoint of {@link Note}.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		String data = new java.io.File(args.length > 1 ? args[1] : "data").getAbsolutePath();
		SimpleDataHub hub = new SimpleDataHub(data, "note"); // the storage of Note
		hub.setCounterHub(new MasterCounterHub(data + "/counters", hub.getFlusher(), true)); // takes RemoteCounterSynchro pushes
		hub.setLoggerPath("logs");
		((LoggerHub) hub.getLoggerHub()).setCreateBySync(true); // takes RemoteLogSynchro pushes
		hub.setLabelSetHub(new LabelSetHub(data + "/labels/"));
		RemoteHost host = new RemoteHost(port);
		OssService oss = new OssService((StorageVolumeExt) hub.getStorageVolume(), null, new LeastOssAuthorizer());
		oss.setPrefix("/oss");
		oss.setEnableEvent(true);
		host.mount("/oss", oss);
		MasterLocal master = new MasterLocal(1);
		master.setDataHub(hub);
		host.mount("/master", master);
		SearcherEndpoint searcher = new SearcherEndpoint();
		searcher.setSearchers(hub);
		host.mount("/search", searcher);
		host.mount("/counter", (RemoteSupport) hub.getCounterHub());
		host.mount("/logger", (RemoteSupport) hub.getLoggerHub());
		host.mount("/persister", new PersisterEndpoint<Note>(hub.createPersister(Note.class, (BusinessDi) null)));
		String base = "http://127.0.0.1:" + host.getPort();
		System.out.println("data " + data);
		System.out.println("oss (OssApiExt prefix URL) " + base + "/oss/");
		for (String path : new String[] { "/master", "/search", "/counter", "/logger", "/persister" }) {
			System.out.println(path.substring(1) + " " + base + path);
		}
	}

	public void stop() {
		m_Server.stop(0);
	}
}
