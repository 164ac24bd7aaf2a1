/*
 * Wraps a response stream in a GZIP decoder when the encoding list names gzip.
 */
package com.norsato.tern.http;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * 按Content-Encoding解开GZIP的响应
 */
public final class GzipInputWrap {

	private GzipInputWrap() {
	}

	/**
	 * 编码列表中有gzip时返回解压的流，否则原样返回
	 */
	public static InputStream wrap(InputStream in, String contentEncoding) throws IOException {
		// Example: "deflate, gzip" is decoded and "x-gzip" is not.
		return SimpleHttp.isMatchWhole(contentEncoding, "gzip") ? new GZIPInputStream(in, 8192) : in;
	}
}
