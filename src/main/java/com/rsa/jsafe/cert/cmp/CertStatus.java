package com.rsa.jsafe.cert.cmp;

import java.math.BigInteger;
import java.security.cert.X509Certificate;

/**
 * The acceptance of one certificate received: the certificate, the ID of its request and the status.
 */
public class CertStatus {

    private final X509Certificate cert;
    private final BigInteger requestID;
    private final StatusInfo statusInfo;

    /**
     * Values are kept as given, neither checked nor copied; the request ID ties the status to the
     * request that produced the certificate.
     */
    public CertStatus(X509Certificate cert, BigInteger requestID, StatusInfo statusInfo) {
        this.cert = cert;
        this.requestID = requestID;
        this.statusInfo = statusInfo;
    }

    public X509Certificate getCert() {
        return cert;
    }

    public BigInteger getRequestID() {
        return requestID;
    }

    public StatusInfo getStatusInfo() {
        return statusInfo;
    }
}
