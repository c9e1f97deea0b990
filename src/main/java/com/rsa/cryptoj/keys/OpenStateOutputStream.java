/*
 * Output stream base whose subclasses report through isOpen whether they are still open, sharing
 * closed and open messages.
 */
package com.rsa.cryptoj.keys;

import java.io.OutputStream;

public abstract class OpenStateOutputStream extends OutputStream {

    static final String CLOSED_MESSAGE = "Stream is closed.";
    static final String STILL_OPEN_MESSAGE = "Stream is still open";

    public abstract boolean isOpen();
}
