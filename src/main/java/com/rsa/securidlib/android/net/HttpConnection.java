/*
 * Adapts a URL connection to the Connection interface used for provisioning. send must come first,
 * because every other method throws IOException while no connection is held. After send,
 * sendWithHeader adds request properties and close sets the method to POST. openOutput and
 * openInput expose the body streams, available returns the HTTP response code, and flush
 * disconnects. Headers and the method are only accepted before the request goes out, and
 * getOutputStream, getInputStream or getResponseCode send it. read never reads data and only
 * returns -1 once connected.
 */
package com.rsa.securidlib.android.net;

import com.rsa.ctkip.provision.Connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.GeneralSecurityException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Concrete class that implements the Connection interface
 * for sending HTTP and HTTPS
 */
public final class HttpConnection implements Connection{

    /**
     * No connection exists until send succeeds; send reads the flag to build the socket factory
     * for HTTPS URLs.
     */
    public HttpConnection(boolean trustCiphersSSL){
        this.connection = null;
        this.trustAllHosts = trustCiphersSSL;
    }

    @Override
    public final int read() throws IOException {
        if (null == connection)
            throw new IOException();
        return -1;
    }

    @Override
    public final void flush() throws IOException {
        if (null == connection)
            throw new IOException();
        connection.disconnect();
    }

    @Override
    public final int available() throws IOException {
        if (null == connection)
            throw new IOException();
        // getResponseCode sends the request if it has not gone out yet, so headers and the method
        // must be set before this call.
        return connection.getResponseCode();
    }

    @Override
    public final OutputStream openOutput() throws IOException {
        if (null == connection)
            throw new IOException();
        return connection.getOutputStream();
    }

    @Override
    public final InputStream openInput() throws IOException {
        if (null == connection)
            throw new IOException();
        return connection.getInputStream();
    }

    @Override
    public final void send(String urlAddress) throws IOException {
        if (null == urlAddress)
            throw new IOException();

        // An unparsable address raises MalformedURLException, which is an IOException;
        // openConnection only creates the object and does not connect yet.
        URL url = new URL(urlAddress);
        URLConnection conn = url.openConnection();
        
        final boolean trustAll = trustAllHosts;
        // HttpsURLConnection extends HttpURLConnection, so this test must come first; in the other
        // order the HTTPS branch would never run.
        if (conn instanceof HttpsURLConnection) {
            connection = (HttpsURLConnection)conn;
            connection.setDoOutput(true);
            
            try {
                // A new factory is built on every send. Its KeyManagementException or
                // NoSuchAlgorithmException is a GeneralSecurityException, and the catch below
                // turns it into IOException so callers see one exception type.
                PinnedSslSocketFactory socketFactory = new PinnedSslSocketFactory(trustAll);
                ((HttpsURLConnection) connection).setSSLSocketFactory(socketFactory);

                if(trustAll){ // Accept any hostname
                    ((HttpsURLConnection)connection).setHostnameVerifier(
                            new HostnameVerifier ()
                            {
                                @Override
                                public boolean verify(String hostname, SSLSession session)
                                {
                                    return true;
                                }
                            }
                    );
                }

            } catch(GeneralSecurityException e) {
                throw new IOException();
            }
        } else if (conn instanceof HttpURLConnection) {
            connection = (HttpURLConnection)conn;
            connection.setDoOutput(true);
        } else {
            // Schemes that yield other URLConnection types are rejected, and the field keeps
            // whatever connection an earlier send stored.
            throw new IOException();
        }
    }

    @Override
    public final void sendWithHeader(String headerName, String headerValue) throws IOException {
        // Only the value is checked for null here; the header name goes to setRequestProperty
        // unchecked.
        if (null == headerValue)
            throw new IOException();
        if (null == connection)
            throw new IOException();
        connection.setRequestProperty(headerName, headerValue);
    }

    @Override
    public final void close() throws IOException {
        if (null == connection)
            throw new IOException();
        // Must be called before the request goes out, because a connected HttpURLConnection
        // refuses a new method with ProtocolException.
        connection.setRequestMethod("POST");
    }

    /**
     * Null until a send succeeds, then replaced by each later successful send.
     */
    private HttpURLConnection connection;
    private boolean trustAllHosts;
}
