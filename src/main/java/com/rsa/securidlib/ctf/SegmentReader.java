package com.rsa.securidlib.ctf;

import support.text.format.util.MessageUtils;

/**
 * Reads a value from a field in a CTF.
 * 
 * 
 */
final class SegmentReader implements CtfConstants {

    /**
     * The offset of the given field in the CTF.
     * 
     * @param fd
     *            - Field descriptor
     * @return The offset of the field.
     */
    public static int fieldOffset(int fd) {
        // Field 19 sits after the header plus 176 bytes, not at the plain sum of the earlier
        // sizes.
        if (fd == 19) {
            return headerLength() + 176;
        } else {
            int offSum = 0;

            // For other fields the offset is the sum of sizes[0] to sizes[fd - 1]; field 0 starts
            // at 0.
            for (int iIdx = 0; iIdx < fd; ++iIdx) {
                offSum += sizes[iIdx];
            }

            return offSum;
        }
    }

    /**
     * The total size of fields F0 to F5.
     * 
     * @return Segment length
     */
    public static int headerLength() {
        int rc = 0;

        // Add up field sizes for F0 to F5
        for (int i = 0; i <= 5; i++) {
            rc += sizes[i];
        }

        return (rc);
    }

    /**
     * Find the field offset counted from field F6.
     * 
     * @return Offset, or -1 for a field past F19
     */
    public static int bodyOffset(int fd) {
        // Fields 6 or below add nothing and give 0.
        if (fd > 19) {
            return -1;
        }

        int rc = 0;

        // Add up field sizes from F6 up to the field
        for (int i = 6; i < fd; i++) {
            rc += sizes[i];
        }

        return (rc);
    }

    /*
     * Parse the value of the given field from the string.
     * 
     * @param ctfBytes Full byte array of the CTF payload.
     * 
     * @param dataType Field descriptor (F1, F2, etc.)
     * 
     * @return The value represented in the field.
     */
    public static String readField(final byte[] ctfBytes, int dataType) {

        int intSize = 1;

        // Only one byte is read from the field, whatever its declared size.
        byte[] data = new byte[intSize];
        int dataFieldOffset = 0;

        // Add up field sizes prior to dataType
        // so we know position to start parsing
        if (dataType >= 6) {
            dataFieldOffset = fieldOffset(dataType);
        } else if (dataType > 19) {
            dataFieldOffset = -1;
        } else if (dataType == 19 || dataType == 6) {
            dataFieldOffset = headerLength() + 176;
        } else {
            int tempDataSize = 0;
            for (int i = 0; i < dataType; i++) {
                tempDataSize += sizes[i];
            }
            dataFieldOffset = tempDataSize;
        }

        // Throws if the offset plus one passes the end of ctfBytes.
        System.arraycopy(ctfBytes, dataFieldOffset, data, 0, intSize);

        String field = "";

        // Convert the field byte to its string form
        for (int iIdx = 0; iIdx <= intSize - 1; ++iIdx) {
            // The single byte is appended to the empty string, giving its text form.
            field = MessageUtils.append(field, data[iIdx]);
        }

        return field;
    }
}
