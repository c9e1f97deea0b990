/*
 * Creator that returns a new AlgorithmImplB for its fixed algorithm name and the given context and
 * options, and ignores the argument and the module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class SpiFactoryB
implements SpiCreator {
    final String algorithm;

    SpiFactoryB(String algorithm) {
        this.algorithm = algorithm;
    }

    public Object create(Object argument, SecurityContext context, List options, CryptoModule module) {
        return new AlgorithmImplB(this.algorithm, context, options);
    }
}
