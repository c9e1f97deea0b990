/*
 * Creator that builds an EciesCipher with one fixed transformation string on each call, using only
 * the given context and options.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class SpiFactoryE
implements SpiCreator {
    SpiFactoryE() {
    }

    public Object create(Object argument, SecurityContext context, List options, CryptoModule module) {
        return new EciesCipher("ECIES/XOR/SHA1/SHA1/ECDHC", context, options);
    }
}
