/*
 * Creator that returns a new AlgorithmImplC for its fixed algorithm name and the given context and
 * options, and ignores the argument and the module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class SpiFactoryC
implements SpiCreator {
    final String algorithm;

    SpiFactoryC(String algorithm) {
        this.algorithm = algorithm;
    }

    public Object create(Object argument, SecurityContext context, List options, CryptoModule module) {
        return new AlgorithmImplC(this.algorithm, context, options);
    }
}
