/*
 * An IOException subtype, so a timeout can be caught on its own or handled like any other I/O
 * failure.
 */
package com.norsato.tern.remote.exception;

import java.io.IOException;

public class TimeoutException extends IOException {

  public TimeoutException() {
  }

  public TimeoutException(String message) {
    super(message);
  }

  public TimeoutException(Throwable ex) {
    super(ex);
  }

}
