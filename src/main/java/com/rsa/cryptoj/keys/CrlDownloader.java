/*
 * Fetches a CRL over HTTP, either directly or through an HTTP proxy, and returns its raw bytes.
 * downloadCrl is the entry point: it calls fetchBytes, logs progress when debug logging is on, and
 * turns any I/O failure into a null result. fetchBytes opens the connection and applies the shared
 * connect timeout when one is set. It then reads exactly the declared content length, or reads to
 * end of stream when no length is given, and closes the stream on every path.
 */
package com.rsa.cryptoj.keys;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;

final class CrlDownloader
{
    /**
     * This is the size of each read chunk, and also the cap on the output stream's initial
     * capacity when the body length is known.
     */
    private static final int BUFFER_SIZE = 1000;
    private static final DebugLogger LOGGER = new DebugLogger();

    private CrlDownloader()
    {
    }

    /**
     * Never throws for network trouble: a failed download returns null, so callers must treat null
     * as "no CRL available".
     */
    @SuppressWarnings("boxing")
    static byte[] downloadCrl(URI url, URI proxy)
    {
        if (DebugLogger.isDebugEnabled())
        {
            LOGGER.debug("Trying to download CRL from " + url);
        }

        byte[] result = null;
        try
        {
            result = fetchBytes(url, proxy);
            if (DebugLogger.isDebugEnabled())
            {
                LOGGER.debug("CRL downloaded from " + url);
            }
        }
        catch (IOException e)
        {
            if (DebugLogger.isDebugEnabled())
            {
                LOGGER.debug("Downloading CRL from " + url + " failed: " + e.getMessage());
            }
        }

        return result;
    }

    /**
     * Any IOException raised while connecting or reading is rethrown as a new IOException that
     * names the URL; only the cause's message is kept, not the cause itself.
     */
    private static byte[] fetchBytes(URI url, URI proxy) throws IOException
    {
        InputStream is = null;
        try
        {
            URL crlUrl = url.toURL();

            URLConnection rawConnection;
            if (null == proxy)
            {
                rawConnection = crlUrl.openConnection();
            }
            else
            {
                // Only the host and port of the proxy URI are used; its scheme and path have no
                // effect.
                InetSocketAddress proxyAddress = new InetSocketAddress(proxy.getHost(), proxy.getPort());
                Proxy proxyConnection = new Proxy(Proxy.Type.HTTP, proxyAddress);
                rawConnection = crlUrl.openConnection(proxyConnection);
            }
            // The URL must use an HTTP-based scheme, because the connection is cast to
            // HttpURLConnection.
            HttpURLConnection connection = (HttpURLConnection) rawConnection;
            // A configured timeout of zero leaves the connection's own default in place.
            if (FipsModuleLoader.getConnectTimeout() != 0)
            {
                connection.setConnectTimeout(FipsModuleLoader.getConnectTimeout());
            }
            is = connection.getInputStream();

            // getContentLength returns -1 when the server sends no usable length, and that case
            // selects the read-to-end branch below.
            int length = connection.getContentLength();

            if (length >= 0)
            {
                // The initial capacity is min(length, 1000): a 300-byte CRL starts at 300, while a
                // 5000-byte one starts at 1000 and grows as needed.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(length, BUFFER_SIZE));
                byte[] buffer = new byte[BUFFER_SIZE];
                int byteCount = 0;

                int readBytes;
                // Each read asks for at most the bytes still expected. For a length of 2500 the
                // requests are 1000, 1000 and 500. If the stream ends early, the loop stops and
                // returns the shorter data without an error.
                while (byteCount < length)
                {
                    readBytes = is.read(buffer, 0, Math.min(buffer.length, length - byteCount));
                    if (readBytes == -1)
                    {
                        break;
                    }
                    bos.write(buffer, 0, readBytes);
                    byteCount += readBytes;
                }

                // The read buffer is wiped before returning, and the same is done in the
                // unknown-length branch.
                SensitiveDataWiper.clear(buffer);
                return bos.toByteArray();
            }
            else
            {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];

                // With no declared length, reads continue until read returns -1. A zero-byte read
                // simply loops again.
                int read;
                do
                {
                    read = is.read(buffer, 0, buffer.length);
                    if (read != -1)
                    {
                        bos.write(buffer, 0, read);
                    }
                }
                while (read != -1);

                SensitiveDataWiper.clear(buffer);
                return bos.toByteArray();
            }


        }
        catch (IOException e)
        {
            throw new IOException("Could not download CRL from " + url + ":" + e.getMessage());
        }
        finally
        {
            // A failure on close is ignored so it cannot replace the returned bytes or the
            // exception already in flight.
            if (null != is)
            {
                try
                {
                    is.close();
                }
                catch (IOException ignored)
                {
                }
            }
        }
    }
}
