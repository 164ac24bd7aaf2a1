/*
 * A VersionConflictException that can carry the OssObject involved. getOssObject returns it, or
 * null when the message-only constructor was used.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.io.VersionConflictException;

public class OssVersionConflictException extends VersionConflictException {
    private static final long serialVersionUID = 1L;

    protected OssObject m_OssObject;

    public OssVersionConflictException(String message) {
        super(message);
    }

    public OssVersionConflictException(OssObject object, String message) {
        super(message);
        m_OssObject = object;
    }

    public OssObject getOssObject() {
        return m_OssObject;
    }
}
