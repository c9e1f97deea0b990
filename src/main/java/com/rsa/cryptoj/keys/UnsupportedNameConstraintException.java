/*
 * Checked exception that processNameConstraints throws for an unsupported critical name
 * constraint, carrying the validator.
 */
package com.rsa.cryptoj.keys;

/**
 * Unsupported name constraint exception
 */
class UnsupportedNameConstraintException extends Exception {
    final PkixPathValidator validator;

    UnsupportedNameConstraintException(final PkixPathValidator validator) {
        super();
        this.validator = validator;
    }
}
