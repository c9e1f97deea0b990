/*
 * Defines the RSA signature named "MD2/RSA" and "MD2withRSA", passing no crypto module.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

/**
 * RSA MD2 Signature.
 *
 */
public class RsaMd2Signature extends RsaSignature {
    public RsaMd2Signature(SecurityContext context, List types) {
        super("MD2/RSA", "MD2withRSA", context, types, null);
    }
}
