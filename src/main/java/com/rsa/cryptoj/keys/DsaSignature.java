package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * DSA signature over the digest its JSAFE name gives, such as "SHA256/DSA"; "NoDigest/DSA" signs
 * the data as given.
 */
public class DsaSignature extends JsafeSignature {

    private static final String ALGORITHM_NAME = "DSA";

    public DsaSignature(String fullName, String javaName, SecurityContext securityContext, List deviceTypes, CryptoModule algType) {
        super(fullName, javaName, securityContext, deviceTypes, algType);
    }

    @Override
    String algorithmName() {
        // Only the signature half of names such as "SHA256/DSA" is returned; the digest comes from
        // the full name.
        return ALGORITHM_NAME;
    }
}
