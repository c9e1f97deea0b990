/*
 * Creator that returns a new AlgorithmImplA for its fixed algorithm name and the given context and
 * options, and ignores the argument and the module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class SpiFactoryA
implements SpiCreator {
    final String algorithm;

    SpiFactoryA(String algorithm) {
        this.algorithm = algorithm;
    }

    public Object create(Object argument, SecurityContext context, List options, CryptoModule module) {
        return new AlgorithmImplA(this.algorithm, context, options);
    }
}
