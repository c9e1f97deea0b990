package com.rsa.jsafe.cert.cmp;

/**
 * A certificate authority reached with the CMP TCP transport.
 */
public class TcpCMPServerConfig extends CMPServerConfig {

    private final String host;
    private final int port;

    /**
     * Host and port are stored unchecked; the port is not range-tested here.
     */
    public TcpCMPServerConfig(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }
}
