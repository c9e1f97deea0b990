package com.rsa.jsafe.cert;

/**
 * A name-constraints subtree: a base name with its minimum and maximum distance (-1: no maximum).
 */
public class GeneralSubtree {

    private final GeneralName base;
    private final int minimum;
    private final int maximum;

    /**
     * Stored as given. Neither bound is checked, so a maximum below minimum is kept.
     */
    public GeneralSubtree(GeneralName base, int minimum, int maximum) {
        this.base = base;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public GeneralName getBase() {
        return base;
    }

    public int getMinimum() {
        return minimum;
    }

    public int getMaximum() {
        return maximum;
    }
}
