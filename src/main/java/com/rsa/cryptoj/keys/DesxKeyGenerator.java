/*
 * Generates DESX keys with a 192-bit default.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class DesxKeyGenerator extends KeyGeneratorBase {
    public DesxKeyGenerator(SecurityContext p, List<Device> d) {
        super("DESX", 192, p, d, null);
    }

    int checkKeySize(int size) {
        // Accepts 120 or 192, and either one yields the 192-bit default strength.
        if (size == 192 || size == 120) {
            return keySize;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }
}
