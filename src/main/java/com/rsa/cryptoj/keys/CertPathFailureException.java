/*
 * A certificate path validation exception that only code in this package can create, and it
 * carries only a message.
 */
package com.rsa.cryptoj.keys;

import java.security.cert.CertPathValidatorException;

public class CertPathFailureException extends CertPathValidatorException
{
    CertPathFailureException(String msg)
    {
        super(msg);
    }
}
