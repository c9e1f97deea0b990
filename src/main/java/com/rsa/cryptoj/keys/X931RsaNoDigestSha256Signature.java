/*
 * Defines the RSA signature named "NoDigest/X931RSA/SHA256" and "NONEwithX931RSAwithSHA256",
 * forwarding device types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA No Digest Signature.
 *
 */
public class X931RsaNoDigestSha256Signature extends RsaSignature {
    public X931RsaNoDigestSha256Signature(SecurityContext context, List types) {
        super("NoDigest/X931RSA/SHA256", "NONEwithX931RSAwithSHA256", context, types, null);
    }
}
