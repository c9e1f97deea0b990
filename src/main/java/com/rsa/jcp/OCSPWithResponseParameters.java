package com.rsa.jcp;

import java.security.cert.X509Certificate;

/**
 * OCSP checking against a response already at hand: its bytes, the trusted responder
 * certificate and the nonce the response must carry (null: none).
 */
public class OCSPWithResponseParameters extends OCSPParameters {

    private final byte[] responseBytes;
    private final X509Certificate trustedResponderCert;
    private final byte[] expectedNonce;

    public OCSPWithResponseParameters(byte[] responseBytes, X509Certificate trustedResponderCert, byte[] expectedNonce) {
        // The arrays are held and returned as passed, so changes made to them on either side are
        // visible through the getters.
        this.responseBytes = responseBytes;
        this.trustedResponderCert = trustedResponderCert;
        this.expectedNonce = expectedNonce;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public X509Certificate getTrustedResponderCert() {
        return trustedResponderCert;
    }

    public byte[] getExpectedNonce() {
        return expectedNonce;
    }
}
