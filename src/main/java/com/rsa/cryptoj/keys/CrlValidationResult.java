package com.rsa.cryptoj.keys;

/**
 * Records the outcome of one CRL revocation check: either valid with no reason, or invalid with a
 * reason string, together with the validator that produced it.
 */
class CrlValidationResult
{
    final boolean valid;
    final CrlValidator validator;
    String reason;

    CrlValidationResult(CrlValidator validator)
    {
        this.validator = validator;
        valid = true;
    }

    CrlValidationResult(CrlValidator validator, String reason)
    {
        this.validator = validator;
        valid = false;
        this.reason = reason;
    }
}
