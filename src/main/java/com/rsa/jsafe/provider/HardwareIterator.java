package com.rsa.jsafe.provider;

import java.util.Iterator;

/**
 * Walks the objects of a hardware store; the ID and label are those of the object last returned.
 */
public interface HardwareIterator extends Iterator {

    /**
     * Both getters describe the object that next last returned, so each call to next changes them.
     */
    byte[] getId();

    String getLabel();

    /** Removes the next object from the device. */
    void removeNext();

    /** Ends the iteration and releases the device. */
    void stop();
}
