package com.rsa.securidlib.ctf;

import com.rsa.securidlib.crypto.CbcMac;
import com.rsa.securidlib.crypto2.BitVector;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Helpers to decode CTF data.
 * 
 * 
 */
final class CtfCodec {

    /**
     * A Base08 digit maps to a three bit vector. 0->000, 1->001
     * 
     * @param base08byte
     *            Digit encoded in the string.
     * @return Raw bits for that digit.
     */
    private static int parseDigit(byte base08byte) throws InvalidCtfFormatException {
        // Only ASCII '0' to '7' are allowed; any other byte makes the whole string invalid.
        if (base08byte < '0' || base08byte > '7') {
            throw new InvalidCtfFormatException();
        }
        return base08byte - '0';
    }

    /**
     * Convert number of days since 2000-01-01 to milliseconds since epoch (1970-01-01).
     * 
     * @param days
     *            Days off of the base date.
     * @return The milliseconds value of the date.
     */
    public static long dayOffsetToMillis(int days) {
        StringBuilder sbYear, sbMonth, sbDay;
        String dateOfTokenBirth;
        Date dateOfTokenArrival;

        final int[] monthDays = {
                31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31
        };

        // get the year
        long remainder = days + 1; // days starts at 0 corresponding to 1st Jan
                                   // 2000
        int baseYear = 2000;
        // Every year divisible by 4 counts as a leap year, with no century rule; that holds from
        // 2000 to 2099.
        while (remainder > (baseYear % 4 == 0 ? 366 : 365)) {
            remainder -= baseYear % 4 == 0 ? 366 : 365;
            ++baseYear;
        }

        // adjust February for leap years
        if (baseYear % 4 == 0) {
            monthDays[1] = 29;
        }

        // get the month and day
        int baseMonth = 0, baseDate = 0;
        // For example, 59 days gives remainder 60, then 60 minus 31 leaves 29, which fits a 29-day
        // February in 2000, so the date is 29 February 2000.
        for (int i = 0; i < 12; ++i) {
            if (remainder <= monthDays[i]) {
                baseMonth = i + 1;
                baseDate = (int) remainder;
                break;
            } else {
                remainder -= monthDays[i];
            }
        }

        // String numbers into a date and return to caller
        long rc = 0L;
        try {
            // To be used to format the time into a date for the return value
            final DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Parsing in GMT gives midnight UTC for that date.
            sdf.setTimeZone(TimeZone.getTimeZone("GMT-0"));

            sbYear = new StringBuilder();
            sbMonth = new StringBuilder();
            sbDay = new StringBuilder();

            DecimalFormat decFour = new DecimalFormat("#0000");
            DecimalFormat decTwo = new DecimalFormat("#00");

            sbYear.append(decFour.format(baseYear));
            sbMonth.append(decTwo.format(baseMonth));
            sbDay.append(decTwo.format(baseDate));

            dateOfTokenBirth = (sbYear.append('-').append(sbMonth).append('-')
                    .append(sbDay)).toString();

            dateOfTokenArrival = sdf.parse(dateOfTokenBirth);
            rc = dateOfTokenArrival.getTime();

        } catch (ParseException e) {
        }
        return rc;
    }

    /**
     * Converts a base08 encoded string into a sequence of raw bits.
     * 
     * @param base08Array
     *            String in Base08 encoding.
     * @return Array of unencoded bits.
     */
    public static BitVector decodeBits(final byte[] base08Array) throws InvalidCtfFormatException {

        // Each octal digit yields three bits, so n digits give 3n bits.
        final BitVector ctfRecord = new BitVector(base08Array.length * 3);

        for (int j = 0, bitPosition = 0; j < base08Array.length; ++j) {
            // Get the next digit
            int k = parseDigit(base08Array[j]);

            // Convert the digit into three bits
            for (int m = 4; m > 0; m /= 2) {
                if (k >= m) {
                    ctfRecord.bits[bitPosition] = true;
                    k -= m;
                }
                ++bitPosition;
            }
        }
        return ctfRecord;
    }

    /**
     * Computes the MAC of the data and compares its first two bytes with the
     * stored key, ignoring the lowest bit of the second byte. That bit is
     * cleared in both arrays.
     * 
     * @param data
     *            Data to MAC.
     * @param storedKey
     *            Stored check bytes.
     * @return True if the bytes match, false otherwise.
     */
    public static boolean verifyChecksum(final byte[] data, final byte[] storedKey) {

        final CbcMac mac = new CbcMac();
        final byte[] calcedKey = mac.computeMac(data);

        // Only two bytes are compared, and the first must match exactly.
        if (calcedKey[0] != storedKey[0])
            return false;

        calcedKey[1] &= 0xFE;
        // This changes the caller's storedKey array in place.
        storedKey[1] &= 0xFE;

        return calcedKey[1] == storedKey[1];
    }

}
