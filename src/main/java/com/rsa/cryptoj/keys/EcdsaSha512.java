/*
 * Exposes native "SHA512/ECDSA" as SHA512withECDSA; unlike EcdsaNone, verification passes
 * signatures to the native engine unconverted.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class EcdsaSha512 extends EcdsaSignature {
    public EcdsaSha512(SecurityContext provider, List acceptableTypes) {
        super("SHA512/ECDSA", "SHA512withECDSA", provider,
              acceptableTypes);
    }

    /**
     * Uses the given module instead of selecting one from acceptableTypes.
     */
    public EcdsaSha512(SecurityContext provider, List acceptableTypes, CryptoModule module) {
        super("SHA512/ECDSA", "SHA512withECDSA", provider,
                acceptableTypes, module);
    }
}
