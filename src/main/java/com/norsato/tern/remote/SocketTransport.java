/*
 * Sends a Request over a pooled socket connection and waits for its Response. Each connection
 * answers the server's challenge with the account and passcode currently held by the transport.
 * post waits for that authentication to pass before writing the request in the producer's
 * serialization. It then reads messages until one matches the request id or carries id 0, and
 * returns the connection to the pool whether or not it succeeds.
 */
package com.norsato.tern.remote;

import com.norsato.tern.net.SocketClient;
import com.norsato.tern.remote.net.ConnectionOnClient;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

public class SocketTransport extends SocketClient<ConnectionOnClient>
    implements Transport {

  private InetSocketAddress address;

  String account;

  String passcode;

  public SocketTransport(String address, String account, String passcode,
      int timeout) {
    super(timeout);
    this.address = ConnectionOnClient.toAddress(address);
    // Only the account is URL-encoded, here and in setAccount; the passcode is kept exactly as
    // given.
    this.account = Misc.encodeUrl(account);
    this.passcode = passcode;
  }

  public void setAccount(String account) {
    this.account = Misc.encodeUrl(account);
  }

  public void setPasscode(String password) {
    this.passcode = password;
  }

  final class TransportConnection extends ConnectionOnClient {

    private SocketTransport transport;

    public TransportConnection(Socket socket) {
      super(socket);
      // Keeps the outer transport so that onChallenge reads its current account and passcode,
      // which setAccount and setPasscode can change after the connection exists.
      transport = SocketTransport.this;
    }

    /**
     * 把处理逻辑放入子类，因为transport需要知道自己的认证帐号密码
     */
    @Override
    final protected void onChallenge(String id) {
      try {
        sendAuth(transport.account, transport.passcode, id);
      } catch (IOException e) {
        _Logger.error(e.getMessage(), e);
        // 认证出错时关闭连接
        close();
      }
    }
  }

  @Override
  public Response post(Request request, Producer producer)
      throws IOException {
    final byte requestType;
    // Only serialization types 1 and 2 are accepted. Any other type throws before a connection is
    // taken, so there is nothing to free.
    final int serializeType = producer.getSerializeType();
    if (1 == serializeType) {
      // 'H'：十六进制序列
      requestType = 72;
    } else if (2 == serializeType) {
      // 'B'：二进制序列
      requestType = 66;
    } else {
      throw new IOException("未支持的序列类型（必须是TYPE_HEX/TYPE_BIN）："
          + serializeType);
    }
    final ConnectionOnClient con = getConnection();
    try {
      con.waitAuthPass(); // 使用前必须认证通过
      OutputStream os = con.openRequest(requestType);
      producer.make(request, os);
      os.close();
      Response response = null;
      // 可能需要处理多条消息
      do {
        // A null result, or a response whose id is neither the request id nor 0, is skipped and
        // the next message is awaited. For example, a request with id 7 accepts only a response
        // with id 7 or 0.
        response = producer.fetchResponse(con.waitResponse());
      } while (response == null
          || (response.id != request.id && response.id != 0));
      return response;
    } finally {
      // Runs on success and on any exception, including one from the authentication wait, so the
      // connection is always handed back.
      freeConnection(con);
    }
  }

  @Override
  protected SocketAddress getAddress() {
    return address;
  }

  @Override
  protected ConnectionOnClient newConnector(Socket socket) {
    return new TransportConnection(socket);
  }
}
