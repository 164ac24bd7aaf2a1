/*
 * The handler contract for REST calls, plus status numbers. Values from 200 upward follow the
 * standard HTTP status codes, such as 404 for not found and 503 for service unavailable. NONE and
 * ASYNC take 0 and 1, outside the HTTP range.
 */
package com.norsato.tern.restful;

import java.io.IOException;

/**
 * Restful服务处理接口，其 handle 方法使用 RestfulRequest 和 RestfulResponse 的数据进行处理。
 */
public interface RestfulSupport {

	int STATUS_NONE = 0;
	int STATUS_ASYNC = 1;

	int STATUS_OK = 200;
	int STATUS_CREATED = 201;
	int STATUS_ACCEPTED = 202;
	int STATUS_NOT_AUTHORITATIVE = 203;
	int STATUS_NO_CONTENT = 204;
	int STATUS_RESET = 205;
	int STATUS_PARTIAL = 206;
	int STATUS_MULT_CHOICE = 300;
	int STATUS_MOVED_PERM = 301;
	int STATUS_MOVED_TEMP = 302;
	int STATUS_SEE_OTHER = 303;
	int STATUS_NOT_MODIFIED = 304;
	int STATUS_USE_PROXY = 305;
	int STATUS_TEMPORARY_REDIRECT = 307;
	int STATUS_BAD_REQUEST = 400;
	int STATUS_UNAUTHORIZED = 401;
	int STATUS_PAYMENT_REQUIRED = 402;
	int STATUS_FORBIDDEN = 403;
	int STATUS_NOT_FOUND = 404;
	int STATUS_BAD_METHOD = 405;
	int STATUS_NOT_ACCEPTABLE = 406;
	int STATUS_PROXY_AUTH = 407;
	int STATUS_CLIENT_TIMEOUT = 408;
	int STATUS_CONFLICT = 409;
	int STATUS_GONE = 410;
	int STATUS_LENGTH_REQUIRED = 411;
	int STATUS_PRECON_FAILED = 412;
	int STATUS_ENTITY_TOO_LARGE = 413;
	int STATUS_REQ_TOO_LONG = 414;
	int STATUS_UNSUPPORTED_TYPE = 415;
	int STATUS_INTERNAL_ERROR = 500;
	int STATUS_NOT_IMPLEMENTED = 501;
	int STATUS_SERVICE_UNAVAILABLE = 503;

	/**
	 * Returns an int status, and the IOException passes up failures from reading the content or
	 * writing the output.
	 */
	int handle(RestfulRequest request, RestfulResponse response) throws IOException;
}
