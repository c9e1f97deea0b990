/*
 * Generates HMAC keys at 224 bits, searching devices for a module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha224KeyGeneratorAlt extends KeyGeneratorBase {
    public HmacSha224KeyGeneratorAlt(SecurityContext p, List<Device> d) {
        super("HMAC", 224, p, d, null);
    }
}
