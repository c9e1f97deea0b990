/*
 * Defines the RSA signature named "NoDigest/X931RSA/SHA384" and "NONEwithX931RSAwithSHA384",
 * forwarding device types but no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * X931 RSA No Digest Signature.
 *
 */
public class X931RsaNoDigestSha384Signature extends RsaSignature {
    public X931RsaNoDigestSha384Signature(SecurityContext context, List types) {
        super("NoDigest/X931RSA/SHA384", "NONEwithX931RSAwithSHA384", context, types, null);
    }
}
