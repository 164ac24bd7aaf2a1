/*
 * One HTTP exchange with a fixed order: set the timeout, method and request heads, optionally
 * write a body, then read the status, response heads and body.
 */
package com.norsato.tern.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * 一次HTTP请求：先设置请求头并写入内容，再读取响应
 */
public interface HttpRequest {

	/** 读取超时（毫秒） */
	void setTimeout(int readTimeout) throws IOException;

	void setRequestMethod(String method) throws IOException;

	void setRequestHead(String name, String value) throws IOException;

	String getRequestHead(String name) throws IOException;

	/**
	 * Request heads have to be set before this stream is obtained.
	 */
	OutputStream getOutputStream() throws IOException;

	/** @return 响应状态；客户端读取超时时为-1 */
	int getResponseCode() throws IOException;

	String getResponseMessage() throws IOException;

	InputStream getInputStream() throws IOException;

	/** 不分大小写，没有时为null */
	String getResponseHead(String name) throws IOException;

	Map<String, List<String>> getResponseHeads() throws IOException;

	/** 出错时服务器返回的内容 */
	String getResponseError() throws IOException;
}
