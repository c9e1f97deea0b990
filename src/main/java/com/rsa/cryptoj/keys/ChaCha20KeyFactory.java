/*
 * Secret-key factory for ChaCha20 built on the shared factory base, adding a single key-length
 * rule.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

public class ChaCha20KeyFactory extends AbstractSecretKeyFactory {

    public ChaCha20KeyFactory(SecurityContext securityContext, List acceptableAlgs, CryptoModule module) {
        super("ChaCha20", securityContext, acceptableAlgs, module);
    }

    @Override
    protected void checkKeyLength(byte[] bytes) throws InvalidKeyException {
        // A null array gets the same exception as a wrong length, so callers see one error for
        // both.
        if (bytes == null) {
            throw new InvalidKeyException("The specified key is invalid.");
        } else if (bytes.length != 32) {
            // Only exactly 32 bytes pass.
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }

}
