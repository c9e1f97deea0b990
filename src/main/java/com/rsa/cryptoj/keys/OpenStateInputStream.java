/*
 * Input stream base whose subclasses report through isOpen whether they are closed.
 */
package com.rsa.cryptoj.keys;

import java.io.InputStream;

public abstract class OpenStateInputStream extends InputStream {

    static final String CLOSED_MESSAGE = "Stream is closed.";

    public abstract boolean isOpen();
}
