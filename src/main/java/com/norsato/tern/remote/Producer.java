/*
 * Codec contract that writes requests and responses to an output stream and reads them back from
 * an input stream; getSerializeType reports the encoding, identified by the TYPE_ constants.
 */
package com.norsato.tern.remote;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 协议包编码解码器
 */
public interface Producer  {

  public final static int TYPE_HEX = 1;
  public final static int TYPE_BIN = 2;
  public final static int TYPE_JSON = 3;

  int getSerializeType();

  void make(Request req, OutputStream out) throws IOException;

  void make(Response ret, OutputStream out) throws IOException;

  /**
   * null = 无请求
   */
  Request fetchRequest(InputStream in) throws IOException;

  Response fetchResponse(InputStream in) throws IOException;
}
