/*
 * Generates DES keys with a 64-bit default.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class DesKeyGenerator extends KeyGeneratorBase {
    public DesKeyGenerator(SecurityContext p, List<Device> d) {
        super("DES", 64, p, d, null);
    }

    int checkKeySize(int size) {
        // Both 56 and 64 are accepted, and either one yields the 64-bit default strength.
        if (size == 56 || size == 64) {
            return keySize;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }
}
