/*
 * Exposes native "SHA224/ECDSA" as SHA224withECDSA; all behaviour comes from the base classes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class EcdsaSha224 extends EcdsaSignature {
    /**
     * With null acceptableTypes no native signature is created, so a later init throws
     * IllegalStateException.
     */
    public EcdsaSha224(SecurityContext provider, List acceptableTypes) {
        super("SHA224/ECDSA", "SHA224withECDSA",
              provider,acceptableTypes);
    }

    public EcdsaSha224(SecurityContext provider, List acceptableTypes, CryptoModule module) {
        super("SHA224/ECDSA", "SHA224withECDSA",
              provider, acceptableTypes, module);
    }
}
