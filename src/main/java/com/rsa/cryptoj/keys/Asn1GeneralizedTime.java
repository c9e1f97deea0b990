package com.rsa.cryptoj.keys;

import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Base of the time values (UTCTime, GeneralizedTime): the content is the time text in ASCII.
 */
public abstract class Asn1GeneralizedTime extends ByteValue
{
    Asn1GeneralizedTime(AsnType type, String text)
    {
        // Characters outside ASCII are stored as '?' by US-ASCII encoding.
        super(type, text.getBytes(StandardCharsets.US_ASCII));
    }

    Asn1GeneralizedTime(AsnType type, byte[] content)
    {
        super(type, content);
    }

    public abstract Date getDate();

    @Override
    public String toString()
    {
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
