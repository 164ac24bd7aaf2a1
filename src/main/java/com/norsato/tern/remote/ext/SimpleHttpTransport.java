/*
 * An HTTP transport that opens each request with SimpleHttp against the service URL. It applies
 * the inherited connect and read timeouts and always uses POST.
 */
package com.norsato.tern.remote.ext;

import com.norsato.tern.http.HttpRequest;
import com.norsato.tern.http.SimpleHttp;

import java.io.IOException;

public class SimpleHttpTransport extends HttpTransport {
    public SimpleHttpTransport(String serviceUrl) {
        // With no credentials, the account and passcode are passed on as null.
        super(serviceUrl, null, null);
    }

    public SimpleHttpTransport(String serviceUrl, String account, String passcode) {
        super(serviceUrl, account, passcode);
    }

    @Override
    protected HttpRequest openHttpRequest() throws IOException {
        HttpRequest http = SimpleHttp.getInstance(getServiceUrl(), m_ConnectTimeout);
        http.setTimeout(m_ReadTimeout);
        http.setRequestMethod("POST");
        return http;
    }
}
