/*
 * Defines the RSA signature named "NoDigest/X931RSA/SHA224" and "NONEwithX931RSAwithSHA224",
 * forwarding device types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA No Digest Signature.
 *
 */
public class X931RsaNoDigestSha224Signature extends RsaSignature {
    public X931RsaNoDigestSha224Signature(SecurityContext context, List types) {
        super("NoDigest/X931RSA/SHA224", "NONEwithX931RSAwithSHA224", context, types, null);
    }
}
