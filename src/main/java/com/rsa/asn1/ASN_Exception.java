package com.rsa.asn1;

/**
 * Thrown when a BER encoding does not fit a container template, or when a template cannot be DER
 * encoded.
 */
public class ASN_Exception extends Exception
{
    /**
     * Carries only a message; no cause is attached.
     */
    public ASN_Exception(String message)
    {
        super(message);
    }
}
