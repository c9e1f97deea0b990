package com.rsa.jsafe.cert.cmp;

import java.net.URL;
import javax.net.ssl.SSLSocketFactory;

/**
 * A certificate authority reached over HTTP or HTTPS; the socket factory (may be null) is used
 * for HTTPS.
 */
public class HttpCMPServerConfig extends CMPServerConfig {

    private final URL url;
    private final SSLSocketFactory sslSocketFactory;

    /**
     * Both are stored unchecked; the scheme of the URL decides whether the socket factory is used.
     */
    public HttpCMPServerConfig(URL url, SSLSocketFactory sslSocketFactory) {
        this.url = url;
        this.sslSocketFactory = sslSocketFactory;
    }

    public URL getUrl() {
        return url;
    }

    public SSLSocketFactory getSslSocketFactory() {
        return sslSocketFactory;
    }
}
