/*
 * Lets a PBE cipher be initialized from the key alone by passing a null parameter spec, replacing
 * PbeCipher's refusal.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * A version of {@link PbeCipher} that can be initialized without parameters.
 */
public abstract class PbeFixedCipher extends PbeCipher {

    public PbeFixedCipher(String algorithm, SecurityContext context, List providers) {
        super(algorithm, context, providers);
    }

    public void engineInit(int opmode, Key key, java.security.SecureRandom random) throws InvalidKeyException {
        try {
            engineInit(opmode, key, (AlgorithmParameterSpec) null, random);
        } catch (InvalidAlgorithmParameterException e) {
            // Parameter failures become InvalidKeyException carrying only the message, without the
            // original exception as cause.
            throw new InvalidKeyException(e.getMessage());
        }
    }
}
