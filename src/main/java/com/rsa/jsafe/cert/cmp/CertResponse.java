package com.rsa.jsafe.cert.cmp;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

/**
 * The authority's answer to one certificate request.
 */
public interface CertResponse {

    /**
     * Matches the certReqId of the request this response answers.
     */
    BigInteger getRequestID();

    /**
     * The status tells whether a certificate was issued, so check it before reading one.
     */
    StatusInfo getStatusInfo();

    /** Returns the certificate issued in the clear, or null. */
    X509Certificate getCertificate();

    /** Returns the certificate issued encrypted, decrypted with the key. */
    X509Certificate getCertificate(PrivateKey decryptionKey) throws java.security.GeneralSecurityException;

    /** Returns the private key the authority generated, decrypted with the key. */
    PrivateKey getPrivateKey(PrivateKey decryptionKey) throws java.security.GeneralSecurityException;

    boolean isPublished();

    List getPubLocations();

    Map getResponseInfo();
}
