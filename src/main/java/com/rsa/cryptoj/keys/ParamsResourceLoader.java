package com.rsa.cryptoj.keys;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a fixed parameter file shipped beside this class: a run of entries, each a 4-byte
 * big-endian length followed by that many bytes (an unsigned big-endian number).
 */
final class ParamsResourceLoader
{
    private ParamsResourceLoader()
    {
    }

    static byte[][] load(String resourceName)
    {
        InputStream in = ParamsResourceLoader.class.getResourceAsStream(resourceName);
        // getResourceAsStream gives null for a missing resource. A name without a leading slash
        // resolves against this class's package.
        if (in == null)
            throw new IllegalStateException("Parameter resource not found: " + resourceName);
        List entries = new ArrayList();
        try
        {
            DataInputStream data = new DataInputStream(in);
            try
            {
                int length;
                while ((length = readLength(data)) >= 0)
                {
                    byte[] entry = new byte[length];
                    // readFully throws EOFException when the file ends inside an entry. That
                    // reaches the caller as IllegalStateException.
                    data.readFully(entry);
                    entries.add(entry);
                }
            }
            finally
            {
                // Closing in finally releases the resource stream on failure too.
                data.close();
            }
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot read parameter resource: " + resourceName, e);
        }
        return (byte[][]) entries.toArray(new byte[entries.size()][]);
    }

    // The next entry's length, or -1 at the end of the file.
    private static int readLength(DataInputStream data) throws IOException
    {
        // Only a clean end between entries gives -1.
        int first = data.read();
        if (first < 0)
            return -1;
        // The bytes 00 00 01 00 give length 256. A file that ends inside these four bytes throws
        // EOFException.
        return (first << 24) | (data.readUnsignedByte() << 16) | (data.readUnsignedShort());
    }
}
