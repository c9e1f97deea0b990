package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * RSA signature over the MD5 and SHA1 digests of the data (the TLS 1.0 form).
 *
 */
public class RsaMd5Sha1Signature extends RsaSignature {
    public RsaMd5Sha1Signature(SecurityContext context, List types) {
        // Both names are fixed. The trailing null is passed as given.
        super("MD5andSHA1/RSA", "MD5andSHA1withRSA", context, types, null);
    }
}
