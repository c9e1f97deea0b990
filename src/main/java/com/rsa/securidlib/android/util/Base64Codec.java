package com.rsa.securidlib.android.util;

import android.util.Base64;

public class Base64Codec {

    private static final String className = "com.rsa.securidlib.android.zz.zz";

    /**
     * Base 64 encode the input data without line wrapping.
     * 
     * @param data
     *            bytes to encode
     * 
     * @return base 64 encoded String
     */
    public static String encode(byte[] data) {

        // NO_WRAP keeps the output on one line, with no newline characters.
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Base 64 decode the input String.
     * 
     * @param data
     *            base 64 encoded String
     * 
     * @return base 64 decoded byte array, or null if the input is null or
     *         cannot be decoded
     */
    public static byte[] decode(String data) {

        byte[] decodeString = null;

        // A null input skips decoding and yields null.
        if (data != null) {
            try {

                // Base64 is Android Base64 library
                decodeString = Base64.decode(data, Base64.NO_WRAP);
            } catch (Exception e) {
            }
        }
        return decodeString;
    }
}
