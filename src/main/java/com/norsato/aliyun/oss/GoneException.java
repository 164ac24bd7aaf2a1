/*
 * A ServiceUnavailableException subtype with no state of its own; its four constructors pass
 * message and cause unchanged to the superclass.
 */
package com.norsato.aliyun.oss;

import com.norsato.tern.io.ServiceUnavailableException;

public class GoneException extends ServiceUnavailableException {
    private static final long serialVersionUID = 1L;

    public GoneException() {
    }

    public GoneException(String message, Throwable cause) {
        super(message, cause);
    }

    public GoneException(String message) {
        super(message);
    }

    public GoneException(Throwable cause) {
        super(cause);
    }

}
