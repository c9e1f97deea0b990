/*
 * Defines the RSA signature named "SHA384/RSA" and "SHA384withRSA", forwarding the caller's device
 * types and crypto module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class RsaSha384Signature extends RsaSignature {

    public RsaSha384Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("SHA384/RSA", "SHA384withRSA", context, types, algType);
    }
}
