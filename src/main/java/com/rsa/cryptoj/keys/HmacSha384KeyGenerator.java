/*
 * Generates HMAC keys at 384 bits, searching devices for a module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha384KeyGenerator extends KeyGeneratorBase {
    public HmacSha384KeyGenerator(SecurityContext p, List<Device> d) {
        super("HMAC", 384, p, d, null);
    }
}
