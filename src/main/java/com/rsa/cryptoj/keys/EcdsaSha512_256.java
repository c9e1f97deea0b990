/*
 * Exposes native "SHA512-256/ECDSA" as SHA512-256withECDSA, always selecting the module from
 * acceptableTypes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class EcdsaSha512_256 extends EcdsaSignature {
    public EcdsaSha512_256(SecurityContext provider, List acceptableTypes) {
        super("SHA512-256/ECDSA", "SHA512-256withECDSA",
                provider, acceptableTypes);
    }
}
