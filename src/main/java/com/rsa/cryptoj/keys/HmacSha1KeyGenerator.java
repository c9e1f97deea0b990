/*
 * Generates HMAC keys at 160 bits, using a given module when one is passed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class HmacSha1KeyGenerator extends KeyGeneratorBase {
    public HmacSha1KeyGenerator(SecurityContext p, List<Device> d, CryptoModule cryptoModule) {
        super("HMAC", 160, p, d, cryptoModule);
    }
}
