/*
 * Generates HMAC keys at 224 bits, searching devices for a module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha224KeyGenerator extends KeyGeneratorBase {
    public HmacSha224KeyGenerator(SecurityContext p, List<Device> d) {
        super("HMAC", 224, p, d, null);
    }
}
