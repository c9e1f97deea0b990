/*
 * Validates each path with a new PkixPathValidator2 built from the stored context and certificate
 * list, so no validator state is kept from one call to the next.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathParameters;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertPathValidatorResult;
import java.security.cert.CertPathValidatorSpi;
import java.util.List;

public class CertPathValidatorImpl extends CertPathValidatorSpi
{
    private final SecurityContext context;
    private final List certificates;

    public CertPathValidatorImpl(final SecurityContext context, final List certificates) {
        this.context = context;
        this.certificates = certificates;
    }

    @Override
    public CertPathValidatorResult engineValidate(final CertPath path, final CertPathParameters params) throws InvalidAlgorithmParameterException, CertPathValidatorException {
        // Any result or exception from validate passes straight to the caller.
        return new PkixPathValidator2(this.context, this.certificates).validate(path, params);
    }
}
