/*
 * Holds the three values a signed CMP request needs: the signature algorithm name, the private key
 * that signs, and the certificate used on the reply. All three are final and fixed by the
 * constructor.
 */
package com.rsa.jsafe.cert.cmp;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * Protects a CMP request with a signature; the recipient's certificate verifies the response.
 */
public class SignatureProtection extends MessageProtection {

    private final String algorithm;
    private final PrivateKey signingKey;
    private final X509Certificate recipientCert;

    public SignatureProtection(String algorithm, PrivateKey signingKey, X509Certificate recipientCert) {
        this.algorithm = algorithm;
        this.signingKey = signingKey;
        this.recipientCert = recipientCert;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public PrivateKey getSigningKey() {
        return signingKey;
    }

    public X509Certificate getRecipientCert() {
        return recipientCert;
    }
}
