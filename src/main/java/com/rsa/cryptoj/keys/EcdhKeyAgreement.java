/*
 * Binds the shared elliptic-curve key agreement to the ECDH module algorithm.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class EcdhKeyAgreement
extends EcKeyAgreement {
    public EcdhKeyAgreement(SecurityContext context, List options) {
        super("ECDH", context, options);
    }
}
