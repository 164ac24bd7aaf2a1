/*
 * The write side of a REST exchange: setters for status, headers and an async setting in seconds,
 * with the body written through an opened stream or sent whole from a stream or buffer.
 */
package com.norsato.tern.restful;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public interface RestfulResponse {

	void setAsync(int seconds) throws IOException;

	void setHeader(String name, String value) throws IOException;

	void setStatus(int status) throws IOException;

	OutputStream openOutput() throws IOException;

	void send(InputStream in) throws IOException;

	void send(ByteBuffer buf) throws IOException;
}
