/*
 * Generates CMAC keys at 128 bits, the only size the base check accepts.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class CmacKeyGenerator extends KeyGeneratorBase {
    public CmacKeyGenerator(SecurityContext p, List<Device> d) {
        super("CMAC", 128, p, d, null);
    }
}
