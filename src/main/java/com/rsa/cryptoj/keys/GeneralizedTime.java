/*
 * Builds and reads GeneralizedTime text. format writes a Date in UTC with milliseconds and trims
 * the fraction to its shortest form. parse accepts "Z" or a ±hhmm offset, an optional fraction
 * after a dot or comma, and hour, minute or second precision, and returns the instant. Equality
 * and hashing go through the parsed Date, so different texts naming the same instant compare
 * equal.
 */
package com.rsa.cryptoj.keys;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * GeneralizedTime value, written as "yyyyMMddHHmmss[.fff]Z" in UTC.
 */
public final class GeneralizedTime extends Asn1GeneralizedTime
{
    private static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone(0, "UTC");

    public GeneralizedTime(Date date)
    {
        super(Asn1TagClass.INSTANCE, format(date));
    }

    public GeneralizedTime(String text)
    {
        super(Asn1TagClass.INSTANCE, text);
    }

    GeneralizedTime(Asn1TagClass type, Date date)
    {
        super(type, format(date));
    }

    GeneralizedTime(Asn1TagClass type, byte[] content)
    {
        super(type, content);
    }

    static String format(Date date)
    {
        // A new formatter is made on each call, because SimpleDateFormat instances are not
        // thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss.SSS");
        format.setTimeZone(UTC_ZONE);
        String text = format.format(date);
        // DER drops trailing zeros of the fraction, and the dot when nothing is left.
        while (text.endsWith("0") && text.indexOf('.') >= 0)
            text = text.substring(0, text.length() - 1);
        // For example, ".500" is cut to ".5" above, while ".000" is cut to "." and the dot is then
        // dropped here.
        if (text.endsWith("."))
            text = text.substring(0, text.length() - 1);
        return text + "Z";
    }

    static Date parse(String text)
    {
        String s = text;
        String zone = "+0000";
        // A trailing "Z" means UTC, which matches the default offset of +0000.
        if (s.endsWith("Z"))
            s = s.substring(0, s.length() - 1);
        else if (s.length() > 5 && (s.charAt(s.length() - 5) == '+' || s.charAt(s.length() - 5) == '-'))
        {
            // The last five characters are the sign and four digits of the offset, for example
            // "-0500".
            zone = s.substring(s.length() - 5);
            s = s.substring(0, s.length() - 5);
        }
        String fraction = "";
        int dot = s.indexOf('.');
        // A comma is also accepted as the decimal separator.
        if (dot < 0)
            dot = s.indexOf(',');
        if (dot >= 0)
        {
            fraction = s.substring(dot + 1);
            s = s.substring(0, dot);
        }
        String pattern;
        // The length left after removing the zone and fraction picks the precision: 14 characters
        // for seconds, 12 for minutes, 10 for hours.
        if (s.length() == 14)
            pattern = "yyyyMMddHHmmss";
        else if (s.length() == 12)
            pattern = "yyyyMMddHHmm";
        else if (s.length() == 10)
            pattern = "yyyyMMddHH";
        else
            throw new Asn1Exception("Invalid GeneralizedTime string: " + text);
        try
        {
            SimpleDateFormat format = new SimpleDateFormat(pattern + "Z");
            // Non-lenient parsing rejects out-of-range fields, such as month 13, instead of
            // rolling them over.
            format.setLenient(false);
            // The offset is appended so that the "Z" pattern letter can apply it.
            long millis = format.parse(s + zone).getTime();
            if (fraction.length() > 0)
                millis += Math.round(Double.parseDouble("0." + fraction) * 1000);
            return new Date(millis);
        }
        catch (ParseException | NumberFormatException e)
        {
            throw new Asn1Exception("Invalid GeneralizedTime string: " + text, e);
        }
    }

    @Override
    Asn1Value sameDefinition(AsnType newType)
    {
        return new GeneralizedTime((Asn1TagClass) newType, bytes);
    }

    @Override
    public Date getDate()
    {
        // The stored text is re-parsed on every call.
        return parse(toString());
    }

    @Override
    public boolean equals(Object obj)
    {
        // The classes must match exactly. Identical encodings return early, and otherwise the
        // instants are compared, so "…Z" and "…+0000" forms are equal.
        if (obj == null || obj.getClass() != GeneralizedTime.class) return false;
        if (super.equals(obj)) return true;
        return getDate().equals(((GeneralizedTime) obj).getDate());
    }

    @Override
    public int hashCode()
    {
        // Hashing the parsed date keeps hashCode consistent with the instant-based equals.
        return getDate().hashCode();
    }
}
