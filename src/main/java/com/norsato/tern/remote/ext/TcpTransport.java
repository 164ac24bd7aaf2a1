/*
 * Sends RPC requests to one server address over pooled TCP connections. Each post borrows a
 * connection and waits until its authentication has passed. It then writes the request behind a
 * one-byte format mark and reads replies until one matches. The inner Client answers the server's
 * challenge salt with the URL-encoded account and the passcode. Timeout, biz and device-id
 * settings are not kept: the getters return 0 or null and the setters do nothing.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.net.SocketClient;
import com.norsato.tern.remote.Producer;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.Transport;
import com.norsato.tern.remote.net.ConnectionOnClient;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/**
 * 基于TCP连接的传输器。
 */
public class TcpTransport extends SocketClient<ConnectionOnClient> implements Transport {
    InetSocketAddress m_ServerAddress;

    String m_Account;
    String m_Passcode;

    public TcpTransport(String address, String account, String passcode, int maxConnection) {
        super(maxConnection);

        m_ServerAddress = ConnectionOnClient.toAddress(address);
        // The account is URL-encoded when stored, both here and in setAccount.
        m_Account = Misc.encodeUrl(account);
        m_Passcode = passcode;
    }

    public void setAccount(String account) {
        m_Account = Misc.encodeUrl(account);
    }

    public void setPasscode(String passcode) {
        m_Passcode = passcode;
    }

    /**
     * 发出RPC请求，取得远程服务的返回结果。
     */
    @Override
    public Response post(Request request, Producer producer) throws IOException {
        // 传输内容的格式
        byte mark;
        int type = producer.getSerializeType();
        if (1 == type) {
        	mark = 72; // 'H'
        } else if (2 == type) {        
        	mark = 66; // 'B'
        } else {
        	// An unsupported type is rejected before any connection is borrowed.
        	throw new IOException("未支持的序列类型（必须是TYPE_HEX/TYPE_BIN）：" + type);
        }

        ConnectionOnClient conn = getConnection();
        try {
            // 等待认证通过后才能往下走
            conn.waitAuthPass();

            // 发送请求
            OutputStream out = conn.openRequest(mark);
            producer.make(request, out);
            out.close();

            // 接收回复
            Response response;
            // Null or non-matching replies are discarded and the next one is read. For request 7,
            // replies with ids 5 and then 7 return the second.
            do {
                InputStream in = conn.waitResponse();
                response = producer.fetchResponse(in);
            } while (response==null ||
                    (response.id != request.id && response.id != 0)); // id为0的回复也接受

            return response;
        } finally {
            // The connection goes back to the pool whether the auth wait, the write or the read
            // succeeds or throws.
            freeConnection(conn);
        }
    }

    @Override
    protected SocketAddress getAddress() {
        return m_ServerAddress;
    }

    @Override
    protected ConnectionOnClient newConnector(Socket s) {
        return new Client(s);
    }

    /**
     * A connection that answers the server's authentication challenge with this transport's
     * credentials.
     */
    class Client extends ConnectionOnClient {
        public Client(Socket s) {
            super(s);
        }

        @Override
        protected void onChallenge(String salt) {
            try {
                sendAuth(m_Account, m_Passcode, salt);
            } catch (IOException e) {
                _Logger.error(e.getMessage(), e);
                // If the auth reply cannot be sent, the error is logged and this connection is
                // closed.
                close();
            }
        }
    }

	@Override
	public String getBiz() {
		return null;
	}

	@Override
	public int getConnectTimeout() {
		return 0;
	}

	@Override
	public String getDeviceId() {
		return null;
	}

	@Override
	public int getReadTimeout() {
		return 0;
	}

	@Override
	public void setBiz(String biz) {
	}

	@Override
	public void setConnectTimeout(int timeout) {
	}

	@Override
	public void setDeviceId(String deviceId) {
	}

	@Override
	public void setReadTimeout(int timeout) {
	}
}
