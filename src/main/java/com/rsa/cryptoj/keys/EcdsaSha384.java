/*
 * Exposes native "SHA384/ECDSA" as SHA384withECDSA with no overridden behaviour.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class EcdsaSha384 extends EcdsaSignature {
    /**
     * The first name goes to the native module; the second is the JCE name.
     */
    public EcdsaSha384(SecurityContext provider, List acceptableTypes) {
        super("SHA384/ECDSA", "SHA384withECDSA", provider, acceptableTypes);
    }

    public EcdsaSha384(SecurityContext provider, List acceptableTypes, CryptoModule module) {
        super("SHA384/ECDSA", "SHA384withECDSA", provider, acceptableTypes, module);
    }

}
