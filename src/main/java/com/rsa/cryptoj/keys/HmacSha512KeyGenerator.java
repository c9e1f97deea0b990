/*
 * Generates HMAC keys at 512 bits, searching devices for a module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha512KeyGenerator extends KeyGeneratorBase {
    public HmacSha512KeyGenerator(SecurityContext p, List<Device> d) {
        super("HMAC", 512, p, d, null);
    }
}
