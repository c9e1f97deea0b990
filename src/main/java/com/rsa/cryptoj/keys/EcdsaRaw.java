package com.rsa.cryptoj.keys;

import java.security.SignatureException;
import java.util.List;

/**
 * Implementation of raw (plain) ecdsa signatures, where
 * signature data consists of a pair of integers in strict concatenation.
 */
public class EcdsaRaw extends EcdsaSignature {
    /**
     * Uses the same no-digest engine as EcdsaNone; only the signature encoding is different.
     */
    public EcdsaRaw(SecurityContext provider, List acceptableTypes) {
        super("NoDigest/ECDSA", "RawWithECDSA",
              provider, acceptableTypes);
    }

    /**
     * Returns a signature on all the input queued.
     * @return the signature bytes -- converted to raw form.
     * @throws SignatureException - on an internal error.
     */
    @Override
    public byte[] engineSign() throws SignatureException {
        // The engine produces DER; params must be set by the key so the integers can be padded to
        // the curve length.
        byte[] sig = super.engineSign();
        // Convert the DER-formatted signature to plain ECDSA representation.
        return SignatureCodec.convertDerToRaw(sig, 0, params);
    }

    /**
     * Verifies signature in either form (normally raw).
     * @return true if and only if the signature is valid for the message.
     * @throws SignatureException (in certain cases involving invalid DER-form)
     */
    @Override
    public boolean engineVerify(byte[] sig) throws SignatureException {
        // Raw input is tried first as DER and then converted, so DER signatures are also accepted.
        return super.verifyCompat(sig);
    }
}
