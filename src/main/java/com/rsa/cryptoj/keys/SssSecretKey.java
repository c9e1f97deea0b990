/*
 * Presents an SSSKeySpec as a JCE secret key named "SSS" that has no encoding and no format; clear
 * wipes the spec's sensitive data.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.SSSKeySpec;

import javax.crypto.SecretKey;

public class SssSecretKey implements Clearable, SecretKey {

    private final SSSKeySpec keySpec;

    public SssSecretKey(SSSKeySpec keySpec) {
        this.keySpec = keySpec;
    }

    @Override
    public void clear() {
        keySpec.clearSensitiveData();
    }

    public SSSKeySpec getKeySpec() {
        return keySpec;
    }

    @Override
    public String getAlgorithm() {
        return "SSS";
    }

    @Override
    public byte[] getEncoded() {
        // No encoded form is offered, so callers reach the key material through getKeySpec.
        return null;
    }

    @Override
    public String getFormat() {
        return null;
    }
}
