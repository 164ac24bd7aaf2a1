/*
 * Output stream that holds the whole request body in memory and sends it on close, gzipped when it
 * is large enough.
 */
package com.norsato.tern.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * 缓存要提交的内容，关闭时不少于minLength的用GZIP压缩后提交
 */
public class GzipPostWrap extends OutputStream {
	protected final HttpRequest m_Http;
	protected final int m_MinLength;
	protected ByteArrayOutputStream m_Buffer = new ByteArrayOutputStream();

	public GzipPostWrap(HttpRequest http, int minLength) {
		m_Http = http;
		m_MinLength = minLength;
	}

	@Override
	public void write(int b) {
		m_Buffer.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) {
		m_Buffer.write(b, off, len);
	}

	@Override
	public void close() throws IOException {
		// A second close finds the buffer cleared and does nothing.
		if (m_Buffer == null)
			return;
		ByteArrayOutputStream buf = m_Buffer;
		m_Buffer = null;
		OutputStream out;
		// With a minimum of 1024, a 500-byte body is sent as is and a 2000-byte body is
		// compressed. A minimum of 0 compresses even an empty body.
		if (buf.size() >= m_MinLength) {
			// 请求头要在取得输出流之前设置
			m_Http.setRequestHead("Content-Encoding", "gzip");
			out = new GZIPOutputStream(m_Http.getOutputStream());
		} else {
			out = m_Http.getOutputStream();
		}
		buf.writeTo(out);
		out.close();
	}
}
