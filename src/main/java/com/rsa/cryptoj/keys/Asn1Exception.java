package com.rsa.cryptoj.keys;

/**
 * Thrown when ASN.1 data or type definitions are malformed, or a value does not fit its type.
 */
public class Asn1Exception extends RuntimeException
{
    /**
     * Unchecked, so the encode and decode paths throw it without a throws clause.
     */
    public Asn1Exception()
    {
        super();
    }

    public Asn1Exception(String message)
    {
        super(message);
    }

    public Asn1Exception(Throwable cause)
    {
        super(cause);
    }

    public Asn1Exception(String message, Throwable cause)
    {
        super(message, cause);
    }
}
