/*
 * Exposes the native "NoDigest/ECDSA" scheme as NONEwithECDSA, with signing inherited unchanged.
 */
package com.rsa.cryptoj.keys;

import java.security.SignatureException;
import java.util.List;

/**
 * An implementation of ECDSA with no other digest algorithm.
 */
public class EcdsaNone extends EcdsaSignature {
    public EcdsaNone(SecurityContext provider, List acceptableTypes) {
        super("NoDigest/ECDSA", "NONEwithECDSA",
              provider, acceptableTypes);
    }

    @Override
    public boolean engineVerify(byte[] sig) throws SignatureException {
        // verifyCompat also retries an even-length, short signature as raw after converting it to
        // DER.
        return super.verifyCompat(sig);
    }
}
