package com.rsa.jsafe.provider;

import java.net.URI;

/**
 * Revocation checking with CRLs downloaded from the certificates' CRL distribution points: an
 * alternate distribution point (tried after, or with override instead of, the certificate's
 * own), the HTTP proxy, and a cache for the downloads (each may be null).
 */
public class CRLDPParameters extends RevocationParameters {

    private final URI alternateDP;
    private final boolean override;
    private final URI proxyURI;
    private final CacheInterface cache;

    public CRLDPParameters(URI alternateDP, boolean override, URI proxyURI) {
        // No cache is used.
        this(alternateDP, override, proxyURI, null);
    }

    public CRLDPParameters(URI alternateDP, boolean override, URI proxyURI, CacheInterface cache) {
        this.alternateDP = alternateDP;
        // When true, the alternate point is used instead of the certificate's own. When false, it
        // is tried after the certificate's own.
        this.override = override;
        this.proxyURI = proxyURI;
        this.cache = cache;
    }

    public URI getAlternateDP() {
        return alternateDP;
    }

    public boolean doOverride() {
        return override;
    }

    public URI getProxyURI() {
        return proxyURI;
    }

    public CacheInterface getCache() {
        return cache;
    }
}
