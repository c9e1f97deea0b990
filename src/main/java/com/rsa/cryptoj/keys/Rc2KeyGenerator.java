/*
 * Generates RC2 keys of 1 to 1024 bits, with a 128-bit default. An RC2ParameterSpec sets the size
 * from its effective key bits.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.RC2ParameterSpec;

import support.text.format.util.MessageUtils;

public class Rc2KeyGenerator extends KeyGeneratorBase {
    public Rc2KeyGenerator(SecurityContext p, List<Device> d) {
        super("RC2", 128, p, d, null);
    }

    int checkKeySize(int size) {
        if (size >= 1 && size <= 1024) {
            return size;
        } else {
            throw new InvalidParameterException(MessageUtils.withValue("Illegal key size. actual ", size));
        }
    }

    public void engineInit(AlgorithmParameterSpec parameterSpec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
        if (!(parameterSpec instanceof RC2ParameterSpec)) {
            throw new InvalidAlgorithmParameterException(
                MessageUtils.start("RC2 initialization with ").append(parameterSpec.getClass().getName()).append(" is not supported").toString()
            );
        }
        // Only the effective key bits are used, so RC2ParameterSpec(40) initializes strength 40
        // and any IV in the spec plays no part. Every other spec type, including
        // ClearSignatureParams, is rejected.
        engineInit(((RC2ParameterSpec) parameterSpec).getEffectiveKeyBits(), random);
    }

}
