/*
 * Implementations decide from a RestfulRequest alone whether to accept it, answering with a
 * boolean.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.restful.RestfulRequest;

public interface OssAuthorizer {
    boolean verify(RestfulRequest request);
}
