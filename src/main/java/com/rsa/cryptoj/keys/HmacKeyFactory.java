/*
 * Secret-key factory for HMAC keys; its only override relaxes the algorithm check to accept any
 * name that starts with HMAC.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class HmacKeyFactory extends AbstractSecretKeyFactory {

    public HmacKeyFactory(SecurityContext securityContext, List acceptableAlgs, CryptoModule module) {
        super("HMAC", securityContext, acceptableAlgs, module);
    }

    @Override
    protected void checkAlgorithm(String algorithm) throws InvalidKeyException {
        // The prefix test ignores case: "HmacSHA256" becomes "HMACSHA256" and passes, while "AES"
        // throws.
        if (!algorithm.toUpperCase().startsWith("HMAC")) {
            throw new InvalidKeyException(MessageUtils.concat("Invalid key: was ", algorithm, " expected HMAC."));
        }
    }
}
