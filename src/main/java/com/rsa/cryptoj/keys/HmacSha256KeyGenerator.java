/*
 * Generates HMAC keys at 256 bits, searching devices for a module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class HmacSha256KeyGenerator extends KeyGeneratorBase {
    public HmacSha256KeyGenerator(SecurityContext p, List<Device> d) {
        super("HMAC", 256, p, d, null);
    }
}
