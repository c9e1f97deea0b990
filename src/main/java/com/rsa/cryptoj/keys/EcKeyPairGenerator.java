/*
 * Selects elliptic curve parameters for AbstractKeyPairGenerator, either by rounding a key size up
 * to a NIST prime curve name or from a named or explicit curve spec. When the flag passed to
 * configure is true, sizes and explicit curves are also checked. Sizes face a minimum and
 * per-curve cofactor limits, and explicit curves must match a supported named curve. Key
 * generation is left to the base class, with 224 bits used when nothing was initialized.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecureRandom;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

/**
 * Concrete Elliptic Curve key pair generator implementation.
 */
public class EcKeyPairGenerator extends AbstractKeyPairGenerator {
    /**
     * This form passes a null module to the base class; the other takes one from the caller.
     */
    public EcKeyPairGenerator(SecurityContext sec, List algs) {
        super("EC", sec, algs, null);
    }

    public EcKeyPairGenerator(SecurityContext sec, List algs, CryptoModule m) {
        super("EC", sec, algs, m);
    }

    @Override
    AlgorithmParams buildParams(int keysize, SecureRandom random) {
        // Sizes map upward to the smallest curve that covers them, e.g. 200 gives P224; sizes
        // above 521 are rejected.
        String curve = "P224";

        // Every branch assigns a curve or throws, so the P224 starting value never survives on its
        // own; e.g. 384 gives P384, 600 throws, and zero or negative sizes give P192.
        if (keysize <= 192)
            curve = "P192";
        else if (keysize <= 224)
            curve = "P224";
        else if (keysize <= 256)
            curve = "P256";
        else if (keysize <= 384)
            curve = "P384";
        else if (keysize <= 521)
            curve = "P521";
        else
            throw new InvalidParameterException("Unsupported key size");

        return module.getKeyBuilder().newECParams(curve);
    }

    @Override
    AlgorithmParams buildParams(AlgorithmParameterSpec params)
            throws InvalidAlgorithmParameterException {

        // A null spec yields P192, unlike the 224-bit default that generateKeyPair uses for an
        // uninitialized generator.
        if (params == null)
            return module.getKeyBuilder().newECParams("P192");

        if (params instanceof ECGenParameterSpec) {
            ECGenParameterSpec spec = (ECGenParameterSpec) params;
            // Curve names are looked up through CurveNames; an unknown name gives null and is
            // refused.
            String name = CurveNames.lookupCurve(spec.getName());
            if (name == null) {
                throw new InvalidAlgorithmParameterException("Invalid curve name");
            }
            return module.getKeyBuilder().newECParams(name);
        }

        // Explicit parameters are converted by EcKeyFactory into the key builder's EC parameters;
        // any other spec type throws.
        if (params instanceof ECParameterSpec)
            return EcKeyFactory.toEcParamsFromSpec((ECParameterSpec) params, module.getKeyBuilder());
        throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
    }

    @Override
    String algorithmName() {
        return "EC";
    }

    /**
     * Checks key size constraints.
     */
    @Override
    void configure(int keysize, boolean p3) {
        // Every check is skipped when the flag is false, so any size passes.
        if (!p3)
            return;
        // Sizes fall into bands: below 224 fails outright, 224 to 255 checks P224's cofactor
        // against 14, 256 to 383 P256 against 16, 384 to 511 P384 against 24, and 512 or more P521
        // against 32; e.g. 300 checks P256.
        if (keysize < 224)
            throw new InvalidParameterException();
        else if (keysize < 256) {
            if (module.getKeyBuilder().newECParams("P224").getCofactor() > 14)
                throw new InvalidParameterException();
        } else if (keysize < 384) {
            if (module.getKeyBuilder().newECParams("P256").getCofactor() > 16)
                throw new InvalidParameterException();
        } else if (keysize < 512) {
            if (module.getKeyBuilder().newECParams("P384").getCofactor() > 24)
                throw new InvalidParameterException();
        } else {
            if (module.getKeyBuilder().newECParams("P521").getCofactor() > 32)
                throw new InvalidParameterException();
        }
    }

    // Explicit curve parameters must match a supported named curve.
    @Override
    void configure(AlgorithmParameterSpec aps, boolean p3) {
        // As for sizes, nothing is checked when the flag is false, and non-EC specs pass
        // unchecked.
        if (!p3)
            return;
        if (aps instanceof java.security.spec.ECParameterSpec) {
            ECParameterSpec spec = (ECParameterSpec) aps;
            // If the user specified the curve by name, then don't process it.
            String curveName = EcKeyFactory.toEcParamsFromSpec(spec, module.getKeyBuilder()).getCurveName();
            if (curveName == null) {
                // The parameters are converted again and matched to a known curve by value; no
                // match, or a match that CurveNames does not list, is refused.
                String curve = com.rsa.jsafe.provider.CurveMatcher
                        .findCurveName(EcKeyFactory.toEcParamsFromSpec(spec, module.getKeyBuilder()));
                    
                if (curve == null) {
                    throw new InvalidParameterException("Invalid curve name");
                }
    
                if (CurveNames.lookupCurve(curve) == null)
                    throw new InvalidParameterException("Invalid curve name");
            }
        }
    }

    /**
     * If the generator is not initialized, it initializes it with 224 bits length and no explicit random source.
     */
    @Override
    public KeyPair generateKeyPair() {
        // An uninitialized generator is set to 224 bits, which the size mapping turns into P224,
        // with a null random source.
        if (!initialized)
            initialize(224, null);
        return super.generateKeyPair();
    }
}
