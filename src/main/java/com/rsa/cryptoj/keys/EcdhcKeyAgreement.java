/*
 * Binds the shared elliptic-curve key agreement to the ECDHC module algorithm.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class EcdhcKeyAgreement
extends EcKeyAgreement {
    public EcdhcKeyAgreement(SecurityContext context, List options) {
        super("ECDHC", context, options);
    }
}
