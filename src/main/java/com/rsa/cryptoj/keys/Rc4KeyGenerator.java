/*
 * Generates RC4 keys of any size from 1 to 2048 bits, used as given. The 128-bit default applies
 * when only a random is supplied.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class Rc4KeyGenerator extends KeyGeneratorBase {
    public Rc4KeyGenerator(SecurityContext p, List<Device> d) {
        super("RC4", 128, p, d, null);
    }

    int checkKeySize(int size) {
        if (size >= 1 && size <= 2048) {
            return size;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }
}
