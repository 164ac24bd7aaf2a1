/*
 * Implements the request interface over a single HttpURLConnection. getInstance creates it with
 * caching off and redirects not followed, so a 3xx status reaches the caller and isHttpError
 * counts it as success. Static helpers classify status codes and match tokens in header lists.
 */
package com.norsato.tern.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

/**
 * 基于HttpURLConnection的HTTP请求
 */
public class SimpleHttp implements HttpRequest {

	protected final HttpURLConnection m_Connection;

	protected SimpleHttp(HttpURLConnection connection) {
		m_Connection = connection;
	}

	/**
	 * @param connectTimeout 连接超时（毫秒）
	 */
	public static HttpRequest getInstance(URL url, int connectTimeout) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(connectTimeout);
		conn.setUseCaches(false);
		conn.setInstanceFollowRedirects(false);
		return new SimpleHttp(conn);
	}

	/** 成功的状态是200~399 */
	public static boolean isHttpError(int status) {
		// Example: 200 and 302 are not errors, while 199, 404 and 500 are.
		return status < 200 || status >= 400;
	}

	/**
	 * token是否为以','、';'或空白分隔的列表中完整的一项
	 */
	public static boolean isMatchWhole(String list, String token) {
		if (list == null || token == null)
			return false;
		// Separators may repeat, so "deflate,; gzip" splits into deflate and gzip. Matching
		// ignores case, and a partial token such as x-gzip does not count.
		for (String item : list.split("[,;\\s]+")) {
			if (item.equalsIgnoreCase(token))
				return true;
		}
		return false;
	}

	@Override
	public void setTimeout(int readTimeout) {
		m_Connection.setReadTimeout(readTimeout);
	}

	@Override
	public void setRequestMethod(String method) throws IOException {
		m_Connection.setRequestMethod(method);
	}

	@Override
	public void setRequestHead(String name, String value) {
		m_Connection.setRequestProperty(name, value);
	}

	@Override
	public String getRequestHead(String name) {
		return m_Connection.getRequestProperty(name);
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		// HttpURLConnection refuses an output stream unless output is enabled first.
		m_Connection.setDoOutput(true);
		return m_Connection.getOutputStream();
	}

	@Override
	public int getResponseCode() throws IOException {
		try {
			return m_Connection.getResponseCode();
		} catch (SocketTimeoutException e) {
			return -1;
		}
	}

	@Override
	public String getResponseMessage() throws IOException {
		return m_Connection.getResponseMessage();
	}

	@Override
	public InputStream getInputStream() throws IOException {
		// The error stream is present after an error status with a body, so a failed request's
		// body is returned instead of getInputStream throwing.
		InputStream in = m_Connection.getErrorStream();
		return in != null ? in : m_Connection.getInputStream();
	}

	@Override
	public String getResponseHead(String name) {
		return m_Connection.getHeaderField(name);
	}

	@Override
	public Map<String, List<String>> getResponseHeads() {
		return m_Connection.getHeaderFields();
	}

	@Override
	public String getResponseError() throws IOException {
		InputStream in = m_Connection.getErrorStream();
		if (in == null)
			return null;
		try {
			// Decoded as UTF-8 regardless of the response charset; the stream is closed even if
			// reading fails.
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} finally {
			in.close();
		}
	}
}
