/*
 * Exposes native "SHA512-224/ECDSA" as SHA512-224withECDSA, always selecting the module from
 * acceptableTypes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class EcdsaSha512_224 extends EcdsaSignature {
    public EcdsaSha512_224(SecurityContext provider, List acceptableTypes) {
        super("SHA512-224/ECDSA", "SHA512-224withECDSA",
                provider, acceptableTypes);
    }
}
