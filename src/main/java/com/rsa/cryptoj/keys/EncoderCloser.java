/*
 * Adapts an EnvelopedDataEncoder to Closeable, so that closing this object runs the encoder's
 * finish step.
 */
package com.rsa.cryptoj.keys;

import java.io.Closeable;
import java.io.IOException;

class EncoderCloser implements Closeable {
    final EnvelopedDataEncoder encoder;

    EncoderCloser(EnvelopedDataEncoder encoder) {
        this.encoder = encoder;
    }

    @Override
    public void close() throws IOException {
        this.encoder.finish();
    }
}
