/*
 * Contract for the per-proof checkers a CRMF request hands off to: one form needs no input, the
 * other takes caller-supplied validation parameters.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;

import java.security.InvalidAlgorithmParameterException;

interface PopValidator {
    public void validate() throws InsufficientValidationInfoException, InvalidAlgorithmParameterException;
    public void validate(ValidateParameters params) throws InsufficientValidationInfoException;
}
