/*
 * A read-only view of an incoming REST request: its verb, resource URI, parameters, headers and
 * body stream.
 */
package com.norsato.tern.restful;

import java.io.IOException;
import java.io.InputStream;

public interface RestfulRequest {

	/**
	 * Verb names that getVerb() may report.
	 */
	String HEAD = "HEAD";
	String GET = "GET";
	String PUT = "PUT";
	String POST = "POST";
	String DELETE = "DELETE";

	String getVerb(); // GET,HEAD,PUT,POST

	String getUri(); // 资源

	RestfulParams getParams();

	RestfulHeaders getHeaders();

	/**
	 * POST使用，也可以读取资源内容
	 */
	InputStream getContent() throws IOException;
}
