/*
 * Declares what a certificate request of any format exposes: its type name, DER bytes, parameters,
 * subject name and public key, plus validation with or without ValidateParameters.
 */
package com.rsa.jsafe.cert;

import java.security.InvalidAlgorithmParameterException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * A certificate request of some format (e.g. "CRMF").
 */
public interface CertRequest {

    String getType();

    byte[] getEncoded();

    AlgorithmParameterSpec getParameters();

    X500Principal getSubject();

    PublicKey getSubjectPublicKey();

    void validateRequest() throws InsufficientValidationInfoException, InvalidAlgorithmParameterException;

    /**
     * params carries the proof-of-possession inputs described by ValidateParameters.
     */
    void validateRequest(ValidateParameters params) throws InsufficientValidationInfoException, InvalidAlgorithmParameterException;
}
