/*
 * Exposes native "SHA1/ECDSA" as SHA1withECDSA, inheriting signing and verifying unchanged.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class EcdsaSha1 extends EcdsaSignature {
    public EcdsaSha1(SecurityContext provider, List acceptableTypes) {
        super("SHA1/ECDSA", "SHA1withECDSA",
              provider, acceptableTypes);
    }

    /**
     * Uses the given module directly instead of selecting one from acceptableTypes.
     */
    public EcdsaSha1(SecurityContext provider, List acceptableTypes, CryptoModule module) {
        super("SHA1/ECDSA", "SHA1withECDSA",
              provider, acceptableTypes, module);
    }
}
