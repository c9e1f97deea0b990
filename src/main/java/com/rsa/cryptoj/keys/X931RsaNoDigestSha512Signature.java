/*
 * Defines the RSA signature named "NoDigest/X931RSA/SHA512" and "NONEwithX931RSAwithSHA512",
 * forwarding device types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA No Digest Signature.
 *
 */
public class X931RsaNoDigestSha512Signature extends RsaSignature {
    public X931RsaNoDigestSha512Signature(SecurityContext context, List types) {
        super("NoDigest/X931RSA/SHA512", "NONEwithX931RSAwithSHA512", context, types, null);
    }
}
