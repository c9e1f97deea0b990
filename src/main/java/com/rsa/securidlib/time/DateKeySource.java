package com.rsa.securidlib.time;

import java.util.Date;

/** Provides key material for a given date. */
public interface DateKeySource {
    /**
     * Returns key material for the given date.
     * @param date The date for which the key is requested.
     * @return Key material as a byte array.
     */
    byte[] deriveKeyForDate(Date date);
}
