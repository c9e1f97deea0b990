/*
 * Defines the RSA signature named "NoDigest/X931RSA/SHA1" and "NONEwithX931RSAwithSHA1", passing
 * no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA No Digest Signature.
 *
 */
public class X931RsaNoDigestSha1Signature extends RsaSignature {
    public X931RsaNoDigestSha1Signature(SecurityContext context, List types) {
        super("NoDigest/X931RSA/SHA1", "NONEwithX931RSAwithSHA1", context, types, null);
    }
}
