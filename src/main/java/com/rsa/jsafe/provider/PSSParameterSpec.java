package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.util.Arrays;

/**
 * RSA-PSS signature parameters given as a salt length or as the salt itself, with the trailer
 * field. The digest and mask generation come from the JCE parameters when set, else SHA-1 and
 * MGF1 with SHA-1.
 */
public class PSSParameterSpec implements AlgorithmParameterSpec {

    private byte[] salt;
    private final int saltLength;
    private final int trailerField;
    private java.security.spec.PSSParameterSpec jceParameters;

    public PSSParameterSpec(int saltLength) {
        // Trailer field 1 is the single trailer value PKCS #1 defines for PSS.
        this(saltLength, 1);
    }

    public PSSParameterSpec(int saltLength, int trailerField) {
        this.saltLength = saltLength;
        this.trailerField = trailerField;
    }

    /**
     * The salt is cloned, so the caller's array stays separate from this spec. The salt length
     * follows it: a 20-byte salt gives 20. A null salt throws NullPointerException.
     */
    public PSSParameterSpec(byte[] salt, int trailerField) {
        this.salt = salt.clone();
        this.saltLength = salt.length;
        this.trailerField = trailerField;
    }

    /** Returns the explicit salt, or null when only a length was given. */
    public byte[] getSalt() {
        return (salt == null) ? null : salt.clone();
    }

    public int getSaltLength() {
        return saltLength;
    }

    public int getTrailerField() {
        return trailerField;
    }

    public void setJCEParameters(java.security.spec.PSSParameterSpec jceParameters) {
        this.jceParameters = jceParameters;
    }

    /** Returns these parameters as a JCE PSSParameterSpec. */
    public java.security.spec.PSSParameterSpec getJCEParameters() {
        // A set JCE spec wins outright; saltLength and trailerField of this object are not merged
        // into it.
        if (jceParameters != null) {
            return jceParameters;
        }
        // A new spec is built on each call. The JCE class rejects a negative salt length or
        // trailer field with IllegalArgumentException.
        return new java.security.spec.PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, saltLength, trailerField);
    }

    /** Wipes the explicit salt. */
    public void clearSensitiveData() {
        if (salt != null) {
            // Only the explicit salt is wiped. Copies already returned by getSalt are not reached.
            Arrays.fill(salt, (byte) 0);
        }
    }
}
