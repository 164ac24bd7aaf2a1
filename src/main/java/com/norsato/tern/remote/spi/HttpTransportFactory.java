/*
 * Builds a Transport for a base URL from account and password credentials.
 */
package com.norsato.tern.remote.spi;

import com.norsato.tern.remote.Transport;

public interface HttpTransportFactory {

	Transport getTransport(String baseUrl, String account, String password);
}
