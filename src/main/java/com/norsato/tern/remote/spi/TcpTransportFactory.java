/*
 * Builds a Transport to a TCP socket address from account and password credentials.
 */
package com.norsato.tern.remote.spi;

import com.norsato.tern.remote.Transport;

import java.net.InetSocketAddress;

public interface TcpTransportFactory {

	Transport getTransport(InetSocketAddress address, String account, String password);

}
