/*
 * Adds a 1000-byte write buffer in front of an IndefiniteLengthStream built from the same tag,
 * length, sink and optional closeable.
 */
package com.rsa.cryptoj.keys;

import java.io.BufferedOutputStream;
import java.io.Closeable;

public final class DefiniteLengthStream extends BufferedOutputStream {
   public DefiniteLengthStream(int tag, int length, CryptoSink output) {
      this(tag, length, output, (Closeable)null);
   }

   public DefiniteLengthStream(int tag, int length, CryptoSink output, Closeable closeable) {
      super(new IndefiniteLengthStream(tag, length, output, closeable), 1000);
   }
}
