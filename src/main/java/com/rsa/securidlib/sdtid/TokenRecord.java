package com.rsa.securidlib.sdtid;

import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.exceptions.XmlParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.Vector;

/**
 * The raw token of a token file (.sdtid/.rsats): the parsed XML and the
 * values read from it. A value given in the token (TKN) element wins over
 * the batch default (Def...) in the header.
 */
public final class TokenRecord {

    public RecordSource source;

    /**
     * parse2 runs before the field is set, so a parse failure leaves no partly built record.
     */
    public TokenRecord(byte[] xml, RecordSource source) throws InvalidParameterException, XmlParseException {
        if (source == null) {
            throw new InvalidParameterException();
        }
        source.parse2(xml);
        this.source = source;
    }

    public final Vector query(String prefix, String[] names, boolean all) throws InvalidParameterException {
        return source.query(prefix, names, all);
    }

    /**
     * The SN element.
     */
    public final String getSerialNumber() throws InvalidParameterException {
        // A missing or empty SN is rejected, since every key and MAC step keys off the serial.
        String serial = source.query("SN");
        if (serial == null || serial.length() == 0) {
            throw new InvalidParameterException();
        }
        return serial;
    }

    /**
     * Expiration date (Death, else DefDeath; yyyy/MM/dd, UTC) in milliseconds.
     */
    public final long getDeathDate() throws InvalidParameterException {
        return readDate("Death");
    }

    /**
     * Start date (Birth, else DefBirth; yyyy/MM/dd, UTC) in milliseconds.
     */
    public final long getBirthDate() throws InvalidParameterException {
        return readDate("Birth");
    }

    /**
     * The token value wins over the Def value of the header. If both are missing or empty, 0 is
     * returned. A new formatter is made per call because SimpleDateFormat is not thread-safe.
     */
    private long readDate(String name) throws InvalidParameterException {
        String value = source.query(name);
        if (value == null || value.length() == 0) {
            value = source.query("Def" + name);
        }
        if (value == null || value.length() == 0) {
            return 0L;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException e) {
            throw new InvalidParameterException();
        }
    }
}
