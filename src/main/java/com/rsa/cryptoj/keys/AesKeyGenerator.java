/*
 * Generates AES keys with a 128-bit default.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidParameterException;
import java.util.List;

import support.text.format.util.MessageUtils;

public class AesKeyGenerator extends KeyGeneratorBase {
    public AesKeyGenerator(SecurityContext p, List<Device> d, CryptoModule cryptoModule) {
        super("AES", 128, p, d, cryptoModule);
    }

    int checkKeySize(int size) {
        // Accepts exactly 128, 192, 256 or 512 bits and returns the size as given; any other size
        // throws InvalidParameterException.
        if (size == 128 || size == 192 || size == 256 || size == 512) {
            return size;
        } else {
            throw new InvalidParameterException(
                    MessageUtils.withValue("Illegal key size. expected 128,192,256 or 512; actual ", size));
        }
    }
}
