/*
 * Generates ChaCha20 keys at a fixed 256 bits.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class ChaCha20KeyGenerator extends KeyGeneratorBase {
    public ChaCha20KeyGenerator(SecurityContext p, List<Device> d) {
        super("ChaCha20", 256, p, d, null);
    }

    int checkKeySize(int size) {
        // 256 is the only accepted size; any other size throws InvalidParameterException carrying
        // the rejected value.
        if (size == 256) {
            return keySize;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }
}
