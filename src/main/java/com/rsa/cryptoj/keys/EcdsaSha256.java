/*
 * Exposes native "SHA256/ECDSA" as SHA256withECDSA, inheriting signing and verifying unchanged.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class EcdsaSha256 extends EcdsaSignature {
    public EcdsaSha256(SecurityContext provider, List acceptableTypes) {
        super("SHA256/ECDSA", "SHA256withECDSA",
              provider, acceptableTypes);
    }

    /**
     * A non-null module is used as is, and its newSignature builds the native engine.
     */
    public EcdsaSha256(SecurityContext provider, List acceptableTypes, CryptoModule module) {
        super("SHA256/ECDSA", "SHA256withECDSA",
              provider, acceptableTypes, module);
    }
}
