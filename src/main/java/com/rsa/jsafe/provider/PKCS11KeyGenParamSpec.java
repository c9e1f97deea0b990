package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

/**
 * Generates a key pair on a device from a key strength or from parameters, setting the given
 * PKCS11KeyAttributes on the keys.
 */
public class PKCS11KeyGenParamSpec implements AlgorithmParameterSpec {

    private final int keyStrength;
    private final AlgorithmParameterSpec keySpec;
    private final List keyAttributes;

    public PKCS11KeyGenParamSpec(int keyStrength, List keyAttributes) {
        this.keyStrength = keyStrength;
        // A null keySpec marks a spec built from a key strength.
        this.keySpec = null;
        // The attribute list is stored without copying.
        this.keyAttributes = keyAttributes;
    }

    public PKCS11KeyGenParamSpec(AlgorithmParameterSpec keySpec, List keyAttributes) {
        // A strength of 0 marks a spec built from parameters. A null keySpec here leaves both
        // unset.
        this.keyStrength = 0;
        this.keySpec = keySpec;
        this.keyAttributes = keyAttributes;
    }

    public int getKeyStrength() {
        return keyStrength;
    }

    public AlgorithmParameterSpec getKeySpec() {
        return keySpec;
    }

    public List getKeyAttributes() {
        return keyAttributes;
    }
}
