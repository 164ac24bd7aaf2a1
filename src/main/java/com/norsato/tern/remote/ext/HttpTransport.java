/*
 * Base for HTTP transports that send a serialized request and turn the HTTP reply into a Response.
 * The constructor reads gzip, keep-alive, timeout, credential, device, biz and agent settings from
 * options carried in the service URL, and subclasses supply the connection through
 * openHttpRequest. post sets headers, including a time-stamped key and an MD5 signature, and
 * writes the body through the producer. It then maps the status to a response or an exception,
 * decodes the body, and attaches server load details taken from the reply headers.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.http.GzipPostWrap;
import com.norsato.tern.http.HttpRequest;
import com.norsato.tern.remote.Producer;
import com.norsato.tern.remote.RemoteInfo;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.UrlOptions;
import com.norsato.tern.remote.exception.HttpException;
import com.norsato.tern.util.Misc;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.zip.GZIPInputStream;

/**
 * HTTP通讯器实现的基础。
 * <p>
 * HTTP通讯器，可以是对Socket或是对HttpUrlConnection的封装。
 */
public abstract class HttpTransport implements Transport {

	/**
	 * Bit flags combined in m_Options; gzip posting uses a high bit, apart from the two low bits
	 * for response gzip and keep-alive.
	 */
	public final static int OPTION_GZIP_POST = 0x00010000;

	public final static int OPTION_GZIP = 0x00000001;
	public final static int OPTION_KEEPALIVE = 0x00000002;

	/**
	 * Stays null when the URL cannot be parsed; equals then returns false.
	 */
	protected URL m_ServiceUrl;
	/**
	 * String form of m_ServiceUrl, filled on the first equals against a String.
	 */
	private String m_Url;
	protected String m_Agent;
	protected String m_Biz, m_DeviceId;
	protected String m_Account, m_Passcode;
	protected int m_ConnectTimeout, m_ReadTimeout;
	/**
	 * Last RemoteInfo built by post, reused while the server and all load figures stay the same.
	 */
	protected RemoteInfo m_ReuseRemoteInfo;
	/**
	 * Minimum length handed to GzipPostWrap when gzip posting is on; 256 unless the URL sets
	 * gzip_post_min.
	 */
	protected int m_GzipPostMinLength;
	/**
	 * Bitwise OR of the OPTION_ flags currently enabled.
	 */
	protected int m_Options;

	protected abstract HttpRequest openHttpRequest() throws IOException;

	/**
	 * 构造HTTP通讯器。
	 * 
	 * @param serviceUrl
	 *            必须是HTTP的URL。
	 */
	public HttpTransport(String serviceUrl) {
		this(serviceUrl, null, null);
	}

	/**
	 * 构造HTTP通讯器。
	 * 
	 * @param serviceUrl
	 *            必须是HTTP的URL。
	 * @param account
	 *            如果serviceUrl中已经附带了"account"参数，account可以为null。
	 * @param passcode
	 *            如果serviceUrl中已经附带了"passcode"参数，passcode可以为null。
	 */
	public HttpTransport(String serviceUrl, String account, String passcode) {
		// UrlOptions yields the address through getUrl and the named settings through getOption.
		UrlOptions uo = new UrlOptions(serviceUrl);

		// A malformed URL is only logged, so construction still succeeds with m_ServiceUrl left
		// null.
		try {
			m_ServiceUrl = new URL(uo.getUrl());
		} catch (MalformedURLException e) {
			_Logger.error("无效URL：" + serviceUrl, e);
		}

		// gzip and keepalive are on unless the option is "false" in any case; gzip_post, read
		// below, is off unless "true".
		String option = uo.getOption("gzip");
		this.setGzipEnabled(!"false".equalsIgnoreCase(option));

		option = uo.getOption("gzip_post");
		this.setGzipPostEnabled("true".equalsIgnoreCase(option));

		m_GzipPostMinLength = uo.getOption("gzip_post_min", 256);

		option = uo.getOption("keepalive");
		this.setKeepAlive(!"false".equalsIgnoreCase(option));

		// Options give seconds and the fields hold milliseconds, so the defaults 10 and 60 become
		// 10000 and 60000.
		m_ConnectTimeout = uo.getOption("connect_timeout", 10) * 1000;
		m_ReadTimeout = uo.getOption("read_timeout", 60) * 1000;

		// An explicit argument wins; the URL's account or passcode option is used only when the
		// argument is empty.
		if (Misc.isEmpty(account)) {
			account = uo.getOption("account");
		}
		if (Misc.isEmpty(passcode)) {
			passcode = uo.getOption("passcode");
		}

		// The account is stored URL-encoded, and that encoded form is what goes into Z-KEY.
		m_Account = Misc.encodeUrl(account);
		m_Passcode = Misc.toString(passcode);

		m_DeviceId = uo.getOption("did"); // 设备号
		m_Biz = uo.getOption("biz"); // 业态
		m_Agent = uo.getOption("agent");

		// With no agent option, builds a default from the OS name, the OS version and the jar
		// version of this class.
		if (Misc.isEmpty(m_Agent)) {
			m_Agent = "tern/1.0 (" //
					+ System.getProperty("os.name") + " "
					+ System.getProperty("os.version") + ";" //
					+ Misc.getJarVersion(HttpTransport.class) + ")";
		}
	}

	public void setGzipPostMinLength(int length) {
		m_GzipPostMinLength = length;
	}

	/**
	 * Each flag setter sets or clears only its own bit and leaves the other flags as they were.
	 */
	public void setGzipPostEnabled(boolean enabled) {
		if (enabled) {
			m_Options |= OPTION_GZIP_POST;
		} else {
			m_Options &= ~OPTION_GZIP_POST;
		}
	}

	public void setGzipEnabled(boolean enabled) {
		if (enabled) {
			m_Options |= OPTION_GZIP;
		} else {
			m_Options &= ~OPTION_GZIP;
		}
	}

	public void setKeepAlive(boolean enabled) {
		if (enabled) {
			m_Options |= OPTION_KEEPALIVE;
		} else {
			m_Options &= ~OPTION_KEEPALIVE;
		}
	}

	/**
	 * Encodes the account the same way the constructor does.
	 */
	public void setAccount(String account) {
		m_Account = Misc.encodeUrl(account);
	}

	public void setPasscode(String passcode) {
		m_Passcode = passcode;
	}

	@Override
	public void setBiz(String biz) {
		m_Biz = biz;
	}

	@Override
	public void setDeviceId(String deviceId) {
		m_DeviceId = deviceId;
	}

	/**
	 * Timeout setters take milliseconds, unlike the URL options, which are in seconds.
	 */
	@Override
	public void setConnectTimeout(int timeout) {
		m_ConnectTimeout = timeout;
	}

	@Override
	public void setReadTimeout(int timeout) {
		m_ReadTimeout = timeout;
	}

	public URL getServiceUrl() {
		return m_ServiceUrl;
	}

	public String getAgent() {
		return m_Agent;
	}

	@Override
	public String getBiz() {
		return m_Biz;
	}

	@Override
	public String getDeviceId() {
		return m_DeviceId;
	}

	public String getAccount() {
		return m_Account;
	}

	public String getPasscode() {
		return m_Passcode;
	}

	@Override
	public int getConnectTimeout() {
		return m_ConnectTimeout;
	}

	@Override
	public int getReadTimeout() {
		return m_ReadTimeout;
	}

	/**
	 * Each is-check tests whether its bit is set in m_Options.
	 */
	public boolean isGzipEnabled() {
		if (OPTION_GZIP == (OPTION_GZIP & m_Options)) {
			return true;
		}
		return false;
	}

	public boolean isGzipPostEnabled() {
		if (OPTION_GZIP_POST == (OPTION_GZIP_POST & m_Options)) {
			return true;
		}
		return false;
	}

	public boolean isKeepAlive() {
		if (OPTION_KEEPALIVE == (OPTION_KEEPALIVE & m_Options)) {
			return true;
		}
		return false;
	}

	public int getGzipPostMinLength() {
		return m_GzipPostMinLength;
	}

	@Override
	public Response post(Request request, Producer producer) throws IOException {
		// A new HTTP request is opened for every call; only a request timeout above zero is passed
		// on to it.
		HttpRequest http = openHttpRequest();
		int timeout = request.getTimeout();
		if (timeout > 0) {
			http.setTimeout(timeout);
		}

		// 请求HEAD
		http.setRequestHead("User-Agent", m_Agent);
		// The body is always declared as text/hex, whatever producer is passed in.
		http.setRequestHead("Content-Type", "text/hex");

		String zKey, zSign;

		if (!Misc.isEmpty(m_DeviceId)) {
			http.setRequestHead("Z-ID", m_DeviceId);
		}

		if (!Misc.isEmpty(m_Biz)) {
			http.setRequestHead("Z-BIZ", m_Biz);
		}

		// Empty strings mean no key or signature was sent, so the 401 and 403 messages leave them
		// out.
		zKey = zSign = "";
		if (!Misc.isEmpty(m_Account)) {
			// The key is the current time in milliseconds as hex, then a dash and the encoded
			// account; a time of 500 ms with account acct gives 1f4-acct, so the key changes with
			// each call.
			zKey = Long.toHexString(System.currentTimeMillis()) + "-"
					+ m_Account;
			http.setRequestHead("Z-KEY", zKey);

			// The signature is the MD5 of passcode, key and the service URL's path, joined with no
			// separators.
			zSign = Misc.md5Hash(m_Passcode + zKey + m_ServiceUrl.getPath());
			http.setRequestHead("Z-SIGN", zSign);
		}

		if (this.isGzipEnabled()) {
			http.setRequestHead("Accept-Encoding", "gzip");
		}
		// Connection: close is sent only when keep-alive has been turned off.
		if (!this.isKeepAlive()) {
			http.setRequestHead("Connection", "close");
		}

		// 写入OUTPUT
		OutputStream out = null;
		// With gzip posting on, GzipPostWrap receives the HTTP request and the minimum length in
		// place of the raw output stream.
		if (this.isGzipPostEnabled()) { // 采用GZIP
			out = new GzipPostWrap(http, m_GzipPostMinLength);
		} else {
			out = http.getOutputStream();
		}
		producer.make(request, out);
		// The body is flushed and closed before the status code is read.
		out.flush();
		out.close();
		out = null;

		int status = http.getResponseCode();
		// Both 204 and 408 give an empty Response rather than an error.
		if (204 == status) { // 成功，无返回。
			return Response.nothing();
		}
		if (408 == status) { // 超时，无返回。
			return Response.nothing();
		}
		// A 501 while gzip posting is on is treated as a rejection of compressed bodies. The call
		// is retried once uncompressed, and gzip posting stays off if the retry returns. It is
		// switched back on if the retry throws.
		if ((501 == status) && this.isGzipPostEnabled()) { // 服务器不支持GZIP提交
			this.setGzipPostEnabled(false); // 禁止GZIP提交。
			Response response = null;
			try {
				response = post(request, producer);
				_Logger.warn("不支持GZIP提交：" + m_ServiceUrl);
			} finally {
				if (null == response) {
					this.setGzipPostEnabled(true);
				}
			}
			return response;
		}
		// Becomes an unavailable response whose message holds the server text plus any key,
		// signature, device id and biz that were sent, such as {需要验证:Unauthorized,key:1f4-acct}.
		if (401 == status) { // 需要验证。
			StringBuilder sb = new StringBuilder(32);
			sb.append("{需要验证:").append(http.getResponseMessage());
			if (!Misc.isEmpty(zKey)) {
				sb.append(",key:").append(zKey);
			}
			if (!Misc.isEmpty(zSign)) {
				sb.append(",sign:").append(zSign);
			}
			if (!Misc.isEmpty(m_DeviceId)) {
				sb.append(",did:").append(m_DeviceId);
			}
			if (!Misc.isEmpty(m_Biz)) {
				sb.append(",biz:").append(m_Biz);
			}
			sb.append("}");

			return Response.unavailable(request.id, sb.toString());
		}
		// Same message layout as the 401 case, under a different label.
		if (403 == status) { // 禁止访问。
			StringBuilder sb = new StringBuilder(32);
			sb.append("{禁止访问:").append(http.getResponseMessage());
			if (!Misc.isEmpty(zKey)) {
				sb.append(",key:").append(zKey);
			}
			if (!Misc.isEmpty(zSign)) {
				sb.append(",sign:").append(zSign);
			}
			if (!Misc.isEmpty(m_DeviceId)) {
				sb.append(",did:").append(m_DeviceId);
			}
			if (!Misc.isEmpty(m_Biz)) {
				sb.append(",biz:").append(m_Biz);
			}
			sb.append("}");

			return Response.unavailable(request.id, sb.toString());
		}
		// 502 and 503 also give an unavailable response; any other status but 200 throws
		// HttpException carrying that status.
		if ((502 == status) || (503 == status)) { // 无效。
			return Response.unavailable(request.id, http.getResponseMessage());
		}
		if (200 != status) {
			throw new HttpException(status, http.getResponseMessage());
		}

		// 读取结果

		InputStream in = http.getInputStream();

		// 是否采用GZIP压缩。
		String ce = http.getResponseHead("Content-Encoding");
		// Decompresses when Content-Encoding contains gzip in any case, whether or not gzip was
		// asked for.
		if (!Misc.isEmpty(ce)) {
			ce = ce.toLowerCase();
			if (-1 != ce.indexOf("gzip")) {
				in = new GZIPInputStream(in, 8192);
			}
		}

		Response response = null;
		String contentType;
		int idx;

		// Any Content-Disposition header, or a Content-Type of application/octet-stream
		// (parameters and case ignored), returns the still-open input as a stream response.
		// Otherwise the producer decodes the body and the input is closed.
		if (!Misc.isEmpty(http.getResponseHead("Content-Disposition"))) {
			response = Response.stream(in);
		} else {
			contentType = http.getResponseHead("Content-Type");
			if (!Misc.isEmpty(contentType)) {
				idx = contentType.indexOf(';');
				if (idx >= 0) {
					contentType = contentType.substring(0, idx);
				}
				contentType = contentType.toLowerCase();
			}

			if ("application/octet-stream".equals(contentType)) {
				response = Response.stream(in);
			} else {
				response = producer.fetchResponse(in);
				in.close();
			}
		}

		// The server falls back to the service URL, and absent load headers are read with the
		// default 0.
		String server = http.getResponseHead("Z-SVR"); // 服务器的主机、端口
		if (Misc.isEmpty(server)) {
			server = m_ServiceUrl.toString();
		}

		int weight = Misc.toInt(http.getResponseHead("Z-WEIGHT"), 0); // 服务器的负载权重
		int lr = Misc.toInt(http.getResponseHead("Z-LR"), 0); // 服务器的负载比率
		int art = Misc.toInt(http.getResponseHead("Z-ART"), 0); // 服务器的平均响应时间
		int tps = Misc.toInt(http.getResponseHead("Z-TPS"), 0); // 服务器的并发吞吐量
		// Keeps the previous RemoteInfo when the server and all four figures match. Z-VER is read
		// only when a new one is built, so a version change alone does not replace it.
		RemoteInfo ri = m_ReuseRemoteInfo;
		if ((null == ri) || (ri.getWeight() != weight)
				|| (ri.getLoadRate() != lr) || (ri.getArt() != art)
				|| (ri.getTps() != tps) || !Misc.eq(server, ri.getServer())) {
			String ver = http.getResponseHead("Z-VER"); // 服务器的版本
			ri = new RemoteInfo(server, ver, weight, lr, art, tps);
			m_ReuseRemoteInfo = ri;
		}
		response.setRemoteInfo(ri);

		return response;
	}

	/**
	 * Reads the stream to its end into memory, closes it, and logs the bytes as UTF-8 when info
	 * logging is on. It returns a new stream over the same bytes so that the caller can still read
	 * them.
	 */
	protected InputStream checkReceive(InputStream in) throws IOException { // 检查接收内容。
		ByteArrayOutputStream watch = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int ret;
		do {
			if ((ret = in.read(buf)) > 0) {
				watch.write(buf, 0, ret);
			}
		} while (ret >= 0);
		in.close();
		buf = watch.toByteArray();
		watch.close();

		if (_Logger.isInfoEnabled()) {
			_Logger.info(new String(buf, "utf-8"));
		}
		return (in = new ByteArrayInputStream(buf));
	}

	@Override
	public String toString() {
		// Shows the reused RemoteInfo once a response has produced one, otherwise the service URL,
		// together with both timeouts in milliseconds.
		RemoteInfo ri = m_ReuseRemoteInfo;
		if (null == ri) {
			return "{url:" + m_ServiceUrl + //
					",ct:" + m_ConnectTimeout + //
					",rt:" + m_ReadTimeout + //
					"}";
		}
		return "{ri:" + ri + //
				",ct:" + m_ConnectTimeout + //
				",rt:" + m_ReadTimeout + //
				"}";
	}

	@Override
	public boolean equals(Object obj) {
		// Apart from identity, only a String equal to the service URL's text counts as equal;
		// another transport object never does.
		if (this == obj) {
			return true;
		}
		if (m_ServiceUrl == null) {
			return false;
		}
		if (obj instanceof String) {
			if (null == m_Url) {
				m_Url = m_ServiceUrl.toString();
			}
			return m_Url.equals(obj);
		}
		return false;
	}
}
