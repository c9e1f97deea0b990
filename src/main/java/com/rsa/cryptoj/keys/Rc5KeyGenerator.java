/*
 * Generates RC5 keys of any size from 0 to 2040 bits, zero included, used as given. The 128-bit
 * default applies when only a random is supplied.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class Rc5KeyGenerator extends KeyGeneratorBase {
    public Rc5KeyGenerator(SecurityContext p, List<Device> d) {
        super("RC5", 128, p, d, null);
    }

    int checkKeySize(int size) {
        if (size >= 0 && size <= 2040) {
            return size;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }
}
