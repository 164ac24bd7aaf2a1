/*
 * Authorizer that lets every request through: verify returns true without reading the request.
 */
package com.norsato.aliyun.oss.shanzhai;

import com.norsato.aliyun.oss.OssAuthorizer;
import com.norsato.tern.restful.RestfulRequest;

/**
 * 最小权限
 */
public class LeastOssAuthorizer implements OssAuthorizer {
	/**
	 * 校验请求消息权限（全部放行）
	 */
	public boolean verify(RestfulRequest request) {
		return true;
	}

}
