/*
 * Sends one Request per call as an HTTP POST to a fixed URI and turns the reply into a Response.
 * Settings come from the URL's own options at construction and can be overridden by the setters.
 * Each post signs its call with a key built from the current time and the account, and with an MD5
 * over the passcode, the key and the URI path.
 */
package com.norsato.tern.remote;

import com.norsato.tern.util.Misc;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownServiceException;
import java.util.zip.GZIPInputStream;

public class HttpTransport implements Transport {

	private URI uri;
	private int connectTimeout;
	private int readTimeout;
	private boolean gzipEnabled = true;
	private String account, passcode;

	/**
	 * Options such as gzip, connect_timeout, read_timeout, account and passcode are read from the
	 * url. An account or passcode argument that is empty falls back to the matching url option.
	 */
	public HttpTransport(String url, String account, String passcode) {
		UrlOptions u = new UrlOptions(url);
		try {
			uri = new URI(u.getUrl());
		} catch (URISyntaxException e) {
			_Logger.error("无效URI：" + url, e);
		}
		if ("false".equalsIgnoreCase(u.getOption("gzip"))) {
			gzipEnabled = false;
		}
		// Timeout options are given in seconds and stored in milliseconds: with no option set, the
		// connect timeout is 10000 and the read timeout 20000.
		connectTimeout = 1000 * u.getOption("connect_timeout", 10);
		readTimeout = 1000 * u.getOption("read_timeout", 20);
		if (Misc.isEmpty(account))
			account = u.getOption("account");
		if (Misc.isEmpty(passcode))
			passcode = u.getOption("passcode");
		this.account = Misc.encodeUrl(account);
		this.passcode = Misc.toString(passcode);
	}

	/**
	 * 设置默认使用gzip加速，缺省为true
	 * 
	 * @param enabled
	 */
	public void setGzipEnabled(boolean enabled) {
		gzipEnabled = enabled;
	}

	public void setAccount(String account) {
		this.account = Misc.encodeUrl(account);
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public void setConnectTimeout(int connectTimeoutMillisecond) {
		connectTimeout = connectTimeoutMillisecond;
	}

	public void setReadTimeout(int readTimeoutMillisecond) {
		readTimeout = readTimeoutMillisecond;
	}

	@Override
	public Response post(Request p_Request, Producer p_Producer) throws IOException {
		HttpURLConnection c = (HttpURLConnection) uri.toURL().openConnection();
		c.setConnectTimeout(connectTimeout);
		c.setReadTimeout(readTimeout);
		c.setDoInput(true);
		c.setDoOutput(true);
		c.setUseCaches(false);
		c.setRequestMethod("POST");
		c.addRequestProperty("Content-Type", "x-omni/hex");
		// The key is the current epoch millis in hex, a dash, then the URL-encoded account, so
		// calls made in different milliseconds get different keys.
		String key = Long.toHexString(System.currentTimeMillis()) + "-" + account;
		c.addRequestProperty("Z-KEY", key);
		String src = passcode + key + uri.getPath(), sign = Misc.md5Hash(src);
		c.addRequestProperty("Z-SIGN", sign);
		if (gzipEnabled) {
			c.addRequestProperty("Accept-Encoding", "gzip");
		}
		OutputStream out = c.getOutputStream();
		p_Producer.make(p_Request, out);
		out.flush();
		out.close();
		InputStream in = c.getInputStream();
		int code = c.getResponseCode();
		if (200 != code) {
			if (code < 200) {
				throw new UnknownServiceException("服务不可用：" + code + " " + c.getResponseMessage());
			} else if (403 == code) {
				// the signed source contains the passcode, so only the key is reported
				throw new IOException("认证失败：" + key + "=>" + sign + " " + c.getResponseMessage());
			} else
				throw new IOException("服务异常：" + code + " " + c.getResponseMessage());
		}
		in = new BufferedInputStream(in);
		// Peeks one byte so that an empty body gives Response.nothing(); reset then puts that byte
		// back for the parser.
		in.mark(1);
		if (in.read() == -1)
			return Response.nothing();
		in.reset();
		String ce;
		// Decompression is chosen by the server's Content-Encoding, matched case-insensitively,
		// not by whether gzip was requested.
		if (!Misc.isEmpty(ce = c.getHeaderField("Content-Encoding"))) {
			if (-1 != ce.toLowerCase().indexOf("gzip")) {
				in = new GZIPInputStream(in);
			}
		}
		Response result = p_Producer.fetchResponse(in);
		in.close();
		return result;
	}

	public String toString() {
		StringBuilder truely = new StringBuilder();
		truely.append("(").append(connectTimeout).append("/").append(readTimeout).append(")").append(uri);
		return truely.toString();
	}
}
