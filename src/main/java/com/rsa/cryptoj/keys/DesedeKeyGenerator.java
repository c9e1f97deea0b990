/*
 * Generates DESede keys with a 192-bit default.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class DesedeKeyGenerator extends KeyGeneratorBase {
    public DesedeKeyGenerator(SecurityContext p, List<Device> d) {
        super("DESede", 192, p, d, null);
    }

    int checkKeySize(int size) {
        // Sizes are normalized in pairs: 56 or 64 gives 64, 112 or 128 gives 128, and 168 or 192
        // gives the 192 default. Anything else throws.
        if (size == 56 || size == 64) {
            return 64;
        } else if (size == 112 || size == 128) {
            return 128;
        } else if (size == 168 || size == 192) {
            return keySize;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }
}
