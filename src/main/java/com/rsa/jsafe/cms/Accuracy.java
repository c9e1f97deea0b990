/*
 * Validates once in the constructor, then keeps the three accuracy parts in final fields.
 */
package com.rsa.jsafe.cms;

/**
 * The accuracy of a time-stamp (RFC 3161): seconds, milliseconds and microseconds, 0 meaning absent.
 */
public class Accuracy {

    private final long seconds;
    private final int millis;
    private final int micros;

    public Accuracy(long seconds, int millis, int micros) {
        // Rejects negative seconds, and millis or micros outside 0..999; for example (1, 500, 0)
        // passes, while (0, 1000, 0) throws.
        if (seconds < 0 || millis < 0 || millis > 999 || micros < 0 || micros > 999) {
            throw new IllegalArgumentException("Accuracy seconds must be non-negative and millis and micros within 0..999");
        }
        this.seconds = seconds;
        this.millis = millis;
        this.micros = micros;
    }

    public long getSeconds() {
        return seconds;
    }

    public int getMillis() {
        return millis;
    }

    public int getMicros() {
        return micros;
    }
}
