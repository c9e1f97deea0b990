package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * RSA No digest signature for PKCS #11.
 *
 */
public class RsaNoDigestPkcs11Signature extends RsaSignature {

    public RsaNoDigestPkcs11Signature(SecurityContext context, List types) {
        // The types argument is ignored, and null device types and module are passed.
        super("NoDigest/RSA", "NONEwithRSAandPKCS11", context, null, null);
    }
}
