/*
 * Sends an encoded CMP message to the server URL with an HTTP POST and returns the raw response
 * bytes. The constructor accepts only http and https URLs. process opens a new connection on each
 * call, applies the configured SSL socket factory for https, writes the body as
 * application/pkixcmp, and reads the reply to the end of the stream. An IOException becomes a
 * CMPException, and streams and connection are closed whether or not the call succeeds.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.HttpCMPServerConfig;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;

import javax.net.ssl.HttpsURLConnection;

public class HttpTransport implements ByteTransform {

    private final HttpCMPServerConfig config;

    public HttpTransport(HttpCMPServerConfig config) {
        this.config = config;
        if ( this.config.getUrl() == null) {
            throw new CMPException("URL cannot be null");
        }
        if( !this.config.getUrl().getProtocol().equals("http") &&
                !this.config.getUrl().getProtocol().equals("https") ) {
            throw new CMPException("Transport implementation only support http and https protocol");
        }
    }

    @Override
    public byte[] process(byte[] input) {

        HttpURLConnection connection = null;
        BufferedOutputStream out = null;
        BufferedInputStream in = null;

        try {

            connection = (HttpURLConnection) config.getUrl().openConnection();

            // For https with no configured factory, the connection keeps its default socket
            // factory.
            if (config.getUrl().getProtocol().equals("https") && config.getSslSocketFactory() != null) {
                ((HttpsURLConnection) connection).setSSLSocketFactory(config.getSslSocketFactory());
            }
            connection.addRequestProperty("Content-Type", "application/pkixcmp");
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setUseCaches(false);

            out = new BufferedOutputStream(connection.getOutputStream(), 8192);
            out.write(input);
            out.flush();

            in = new BufferedInputStream(connection.getInputStream(), 8192);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int i;
            // Reads one byte at a time; the 8192-byte buffer keeps this from reaching the socket
            // for each byte.
            while (-1 != (i = in.read())) {
                bos.write(i);
            }
            return bos.toByteArray();

        } catch (IOException ex) {
            // HttpURLConnection reports HTTP error statuses by throwing IOException from
            // getInputStream, so those errors also end up here.
            throw new CMPException(ex);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore1) {}
            }

            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore2) {}
            }

            if (connection != null) {
                // The connection is released after both streams are closed, even when writing or
                // reading failed.
                connection.disconnect();
            }
        }

    }

}
