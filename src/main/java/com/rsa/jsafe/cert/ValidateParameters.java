package com.rsa.jsafe.cert;

/**
 * Marks the parameters that a certificate request's proof-of-possession validation takes.
 */
public interface ValidateParameters {
}
