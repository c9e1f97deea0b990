/*
 * Registers the shared secret-key factory behaviour under the CMAC name, with no overrides, using
 * the given crypto module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

public class CmacKeyFactory extends AbstractSecretKeyFactory {

    public CmacKeyFactory(SecurityContext securityContext, List acceptableAlgs, CryptoModule module) {
        super("CMAC", securityContext, acceptableAlgs, module);
    }
}
