/*
 * Generates HMAC keys at 128 bits, using a given module when one is passed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class HmacMd5KeyGenerator extends KeyGeneratorBase {
    public HmacMd5KeyGenerator(SecurityContext p, List<Device> d, CryptoModule cryptoModule) {
        super("HMAC", 128, p, d, cryptoModule);
    }
}
