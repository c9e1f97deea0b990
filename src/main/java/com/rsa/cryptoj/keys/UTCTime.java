package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.SimpleTimeZone;

/**
 * Container of a UTC time string encoded in DER.
 */
public final class UTCTime extends Asn1GeneralizedTime
{
    /**
     * Pattern for short UTC encodings (without seconds) of time.
     */
    private static final String SHORT_PATTERN = "yyMMddHHmm";

    /**
     * Pattern for long UTC encodings (with seconds) of time.
     */
    private static final String SECONDS_PATTERN = "ss";

    /**
     * Literal for including Z in SimpleTimeFormat.
     */
    private static final String ZONE_LITERAL = "'Z'";

    /**
     * Zone pattern letter for a numeric offset.
     */
    private static final String ZONE_SUFFIX = "Z";

    /**
     * Length of the "Z" suffix.
     */
    private static final int ONE = 1;

    /**
     * Number of characters in a zone offset string.
     */
    private static final int OFFSET_LENGTH = 5;

    /**
     * Format pattern for parsing dates in the short UTC format with Z suffix.
     */
    private static final String SHORT_Z_FORMAT = SHORT_PATTERN + ZONE_LITERAL;

    /**
     * Format pattern for parsing dates in the long UTC format with Z suffix.
     */
    private static final String LONG_Z_FORMAT = SHORT_PATTERN + SECONDS_PATTERN + ZONE_LITERAL;

    /**
     * Format pattern for parsing dates in the short UTC format with offset suffix.
     */
    private static final String SHORT_OFFSET_FORMAT = SHORT_PATTERN + ZONE_SUFFIX;

    /**
     * Format pattern for parsing dates in the long UTC format with offset suffix.
     */
    private static final String LONG_OFFSET_FORMAT = SHORT_PATTERN + SECONDS_PATTERN
        + ZONE_SUFFIX;

    /**
     * Message prefix put just before text value to report it.
     */
    private static final String INVALID_MESSAGE = "Invalid UTCTime string: ";

    /**
     * Start of the two-digit year window: 1950-01-01 00:00 UTC.
     */
    private static final Date EPOCH_CUTOFF = new Date(-631152000000L);

    /**
     * Length of a time string without seconds or zone suffix.
     */
    private static final int SHORT_LENGTH = SHORT_PATTERN.length();

    /**
     * Length of the seconds part of a time string.
     */
    private static final int SECONDS_LENGTH = SECONDS_PATTERN.length();

    /**
     * Short time string length with DER time zone suffix.
     */
    private static final int SHORT_Z_LENGTH = SHORT_LENGTH + ONE;

    /**
     * The long time string length with DER time zone suffix.
     */
    private static final int LONG_Z_LENGTH = SHORT_LENGTH + SECONDS_LENGTH + ONE;

    /**
     * The short time string length with time zone suffix.
     */
    private static final int SHORT_OFFSET_LENGTH = SHORT_LENGTH + OFFSET_LENGTH;

    /**
     * The long time string length with time zone suffix.
     */
    private static final int LONG_OFFSET_LENGTH = SHORT_LENGTH + SECONDS_LENGTH
        + OFFSET_LENGTH;

    /**
     * The UTC time zone.
     */
    private static final SimpleTimeZone UTC_ZONE = new SimpleTimeZone(0, "UTC");

    /**
     * Creates a new UTCTime instance with its tag class set to the specified
     * value.
     *
     * @param tagClass  the tag class of the new instance.
     * @param date      the UTC time string using the format "yyMMddHHmmss'Z'".
     */
    public UTCTime(TagClass tagClass, String date)
    {
        // Used as given; this constructor does not check that the text is a valid UTCTime.
        super(tagClass, date);
    }

    /**
     * Creates a new UTCTime instance with its tag class set to the specified
     * value.
     *
     * @param tagClass  the tag class of the new instance.
     * @param date      a date object.
     */
    public UTCTime(TagClass tagClass, Date date)
    {
        // The time is always written in the long form with seconds and a Z suffix, in UTC.
        super(tagClass, format(date));
    }

    /**
     * Creates a new UTCTime instance with its tag class set to the specified
     * value.
     *
     * @param tagClass  the tag class of the new instance.
     * @param content   DER-encoded contents.
     */
    UTCTime(TagClass tagClass, byte [] content)
    {
        super(tagClass, content);
    }

    /**
     * Creates a new UTCTime instance with its tag class set to the
     * UNIVERSAL TagClass.
     *
     * @param date  the UTC time string using the format "yyMMddHHmmss'Z'".
     */
    public UTCTime(String date)
    {
        super(TagClass.UNIVERSAL, date);
    }

    /**
     * Creates a new UTCTime instance with its tag class set to the
     * UNIVERSAL TagClass.
     *
     * @param date  a date object.
     */
    public UTCTime(Date date)
    {
        super(TagClass.UNIVERSAL, format(date));
    }

    /**
     * Creates a new UTCTime instance with its tag class set to the
     * UNIVERSAL TagClass.
     *
     * @param content  the DER-encoded contents.
     */
    public UTCTime(byte [] content)
    {
        super(TagClass.UNIVERSAL, content);
    }

    /**
     * Formats a data object in the long format with Z suffix.
     *
     * @param d  the time to format.
     *
     * @return the long time string.
     */
    static String format(Date d)
    {
        // A new formatter is made on every call because SimpleDateFormat must not be shared
        // between threads.
        DateFormat format = new SimpleDateFormat(LONG_Z_FORMAT);
        // The zone is forced to UTC; otherwise the JVM default zone would be applied to the output
        // while the literal Z still claimed UTC.
        format.setTimeZone(UTC_ZONE);
        return format.format(d);
    }

    /**
     * Parses a UTC time string into an object.
     *
     * @param dateText  the time string in short or long format with "Z" suffix or offset suffix.
     *
     * @return the date.
     */
    static Date parseUTC(String dateText)
    {
        int size = dateText.length();
        SimpleDateFormat format;
        // The text's length alone selects the format. With the field lengths here, the accepted
        // lengths are 11 (no seconds, Z), 13 (seconds, Z), 15 (no seconds, offset) and 17
        // (seconds, offset), for example "2401311230Z" with length 11.
        if (size == SHORT_Z_LENGTH)
        {
            format = new SimpleDateFormat(SHORT_Z_FORMAT);
            // Z forms treat 'Z' as a literal, so the zone has to be set to UTC explicitly; offset
            // forms take their zone from the parsed text.
            format.setTimeZone(UTC_ZONE);
        }
        else if (size == LONG_Z_LENGTH)
        {
            format = new SimpleDateFormat(LONG_Z_FORMAT);
            format.setTimeZone(UTC_ZONE);
        }
        else if (size == SHORT_OFFSET_LENGTH)
            format = new SimpleDateFormat(SHORT_OFFSET_FORMAT);
        else if (size == LONG_OFFSET_LENGTH)
            format = new SimpleDateFormat(LONG_OFFSET_FORMAT);
        else throw new Asn1Exception(MessageUtils.concat(INVALID_MESSAGE, dateText));
        // With the window starting at 1950-01-01, two-digit years 50 to 99 resolve to 1950 to 1999
        // and 00 to 49 resolve to 2000 to 2049.
        format.set2DigitYearStart(EPOCH_CUTOFF);
        try
        {
            return format.parse(dateText);
        }
        catch (ParseException e)
        {
            throw new Asn1Exception(MessageUtils.concat(INVALID_MESSAGE, dateText), e);
        }
    }

    /**
     * Reuses the raw content bytes with the new type, so the text value is not parsed here.
     */
    @Override
    Asn1Value sameDefinition(AsnType type)
    {
        return new UTCTime((TagClass)type, bytes);
    }

    /**
     * Gets whether or not the specified object has the same DER
     * encoding as this object.
     *
     * @param obj  the object to compare against.
     *
     * @return true if the DER encodings are the same. False if not.
     */
    @Override
    public boolean equals(Object obj)
    {
        // Check for null or a different class.
        if (obj == null || obj.getClass() != UTCTime.class) return false;
        // Matching DER bytes make the values equal at once; otherwise the parsed instants are
        // compared, so "9912312359Z" and "991231235900Z" compare equal.
        if (super.equals(obj)) return true;

        // Compare dates.
        UTCTime other = (UTCTime)obj;
        // Both texts are parsed, so this throws Asn1Exception if either one is not a valid UTCTime
        // string.
        return getDate().equals(other.getDate());
    }

    /**
     * Gets the date represented by this object.
     *
     * @return the date.
     */
    @Override
    public Date getDate()
    {
        // The text is parsed again on every call; nothing is cached.
        return parseUTC(toString());
    }

    /**
     * Gets the hash code based on the date.
     *
     * @return the hash code.
     */
    @Override
    public int hashCode()
    {
        // Based on the parsed instant rather than the bytes, to stay consistent with equals, which
        // treats different encodings of the same instant as equal.
        return getDate().hashCode();
    }
}
