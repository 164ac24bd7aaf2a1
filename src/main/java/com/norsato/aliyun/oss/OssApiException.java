/*
 * A TernIoException subtype with no state of its own; its four constructors pass message and cause
 * unchanged to the superclass.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.io.TernIoException;

public class OssApiException extends TernIoException {
    private static final long serialVersionUID = 1L;

    public OssApiException() {
    }

    public OssApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public OssApiException(String message) {
        super(message);
    }

    public OssApiException(Throwable cause) {
        super(cause);
    }

}
