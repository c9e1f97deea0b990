/*
 * Byte-stream connection contract: callers check availability, read single bytes or open input and
 * output streams, send strings with or without a header, flush and close, and every operation may
 * throw IOException.
 */
package com.rsa.ctkip.provision;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract interface Connection
{
  public abstract int available()
    throws IOException;

  public abstract void close()
    throws IOException;

  public abstract void flush()
    throws IOException;

  public abstract InputStream openInput()
    throws IOException;

  public abstract OutputStream openOutput()
    throws IOException;

  public abstract int read()
    throws IOException;

  public abstract void send(String data)
    throws IOException;

  public abstract void sendWithHeader(String header, String data)
    throws IOException;
}
