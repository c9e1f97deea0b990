/*
 * Defines the RSA signature named "MD5/RSA" and "MD5withRSA". The caller's device types and crypto
 * module are passed through unchanged.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class RsaMd5Signature extends RsaSignature {

    public RsaMd5Signature(SecurityContext context, List types, final CryptoModule algType) {
        super("MD5/RSA", "MD5withRSA", context, types, algType);
    }
}
