/*
 * Adds nothing to OssApi; all of its behaviour comes from the base class.
 */
package com.norsato.aliyun.oss.shanzhai;

import com.norsato.aliyun.oss.OssApi;

public class NopOssApi extends OssApi {
}
