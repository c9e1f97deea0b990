/*
 * Secret-key factory for AES that reuses the shared factory base and adds only a length rule for
 * raw key bytes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

public class AesKeyFactory extends AbstractSecretKeyFactory {

    public AesKeyFactory(SecurityContext securityContext, List acceptableAlgs, CryptoModule module) {
        super("AES", securityContext, acceptableAlgs, module);
    }

    @Override
    protected void checkKeyLength(byte[] bytes) throws InvalidKeyException {
        // Accepts 16, 24, 32 or 64 bytes; a 20-byte key, for example, throws.
        if (bytes.length != 16 && bytes.length != 24 && bytes.length != 32 && bytes.length != 64) {
            throw new InvalidKeyException("The specified key is invalid.");
        }
    }
}
