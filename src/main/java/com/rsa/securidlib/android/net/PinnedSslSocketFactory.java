/*
 * Builds an SSLSocketFactory from a "TLS" SSLContext whose randomness comes from a DRBG in the
 * FIPS provider, then wraps that context's factory. Every createSocket overload delegates and
 * passes the result through configureSocket, which sets the enabled protocols to the fixed list.
 * The cipher suite queries go straight to the delegate. The constructor flag picks which trust
 * managers the context is initialized with.
 */
package com.rsa.securidlib.android.net;

import com.rsa.fips.ProviderLocator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

final public class PinnedSslSocketFactory extends SSLSocketFactory {
    private SSLSocketFactory delegate;
    /**
     * setEnabledProtocols throws IllegalArgumentException if the socket's provider does not
     * support any one of these names, so every entry must be available on the platform.
     */
    private static final String[] protocols = new String[]{"TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3"};
    private static final String[] weakCipherMarkers = new String[]{
         "DES",     // Includes 3DES
         "MD5",
         "RC4",
         "EXPORT",
         "TLS_ECDH_",
    };

    /**
     * Created once when the class loads and shared by all instances.
     */
    private final static Provider provider = ProviderLocator.createProvider();
    /**
     * This initializer runs before the constructor body, which is why the constructor declares
     * NoSuchAlgorithmException.
     */
    private SecureRandom random = SecureRandom.getInstance("CTRDRBG128", provider);

    public PinnedSslSocketFactory(boolean allowAny) throws KeyManagementException, NoSuchAlgorithmException {
        // Seed the random number generator with the current time and an identity hash
        SecureRandom random = this.random;
        // Two longs take 16 of the 64 bytes (the int identity hash is widened to a long), so the
        // overflow catch never triggers in practice.
        ByteBuffer bb = ByteBuffer.allocate(64);
        try
        {
            bb.putLong(System.nanoTime());
            bb.putLong(System.identityHashCode(bb));
        }
        catch (BufferOverflowException ignore) {}
        // position is 16 after the two puts; flip then sets limit 16 and position 0, so get copies
        // exactly those 16 bytes.
        byte[] seed = new byte[bb.position()];
        bb.flip(); bb.get(seed);
        random.setSeed(seed);

        TrustManager tm[] = { new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() { return null; }
            public void checkClientTrusted(X509Certificate[] certs, String authType) {}
            public void checkServerTrusted(X509Certificate[] certs, String authType) {}
        } };

        SSLContext sc = SSLContext.getInstance("TLS");


        if(allowAny) {
            sc.init(null, tm, random);
        }
        else {
            // With null trust managers, SSLContext.init uses the highest-priority installed
            // TrustManagerFactory; null key managers are resolved the same way.
            sc.init(null, null, random); // Uses default SSL Cert Store
        }
        // The context must be initialized before getSocketFactory, which otherwise throws
        // IllegalStateException.
        this.delegate = sc.getSocketFactory();

    }

    private static Socket configureSocket(Socket s) {
        // Null and non-SSL sockets are returned unchanged, since instanceof is already false for
        // null.
        if (s != null && s instanceof SSLSocket) {
            SSLSocket socket = (SSLSocket) s;

            // Restrict the enabled protocols
            socket.setEnabledProtocols(protocols);
            String[] pps = socket.getEnabledProtocols();
            new StringBuilder("CustomTSLSocketFactory - enabled protocols " ).append( Arrays.toString( pps ) );
            String[] ciphers = socket.getEnabledCipherSuites();

            new StringBuilder("CustomTSLSocketFactory - enabled ciphers " ).append( Arrays.toString( ciphers ) );
        }
        return s;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // These come straight from the delegate; configureSocket changes protocols only, not
        // suites.
        return delegate.getDefaultCipherSuites();
    }
    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(String s, int i) throws IOException {
        return configureSocket( delegate.createSocket(s, i) );
    }

    @Override
    public Socket createSocket(String s, int i, InetAddress inetAddress, int i2) throws IOException {
        return configureSocket ( delegate.createSocket(s, i, inetAddress, i2) );
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i) throws IOException {
        return configureSocket ( delegate.createSocket(inetAddress, i) );
    }

    @Override
    public Socket createSocket(InetAddress inetAddress, int i, InetAddress inetAddress2, int i2) throws IOException {
        return configureSocket( delegate.createSocket(inetAddress, i, inetAddress2, i2) );
    }

    @Override
    public Socket createSocket(Socket socket, String s, int i, boolean b) throws IOException {
        // Layers TLS over an already connected socket; the host, port and final flag are passed
        // through unchanged.
        return configureSocket( delegate.createSocket(socket, s, i, b) );
    }
}
