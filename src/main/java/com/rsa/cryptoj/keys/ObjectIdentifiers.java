package com.rsa.cryptoj.keys;

/**
 * Algorithm facts keyed by the library's algorithm names.
 */
final class ObjectIdentifiers
{
    private ObjectIdentifiers()
    {
    }

    /**
     * The number of digest bytes that digestTo hands on for the algorithm: its full output.
     */
    static int strengthOf(String algorithm, int digestSize)
    {
        return digestSize;
    }

    /**
     * Copies the digest from src at srcOffset to dst at dstOffset, as many bytes as the digest
     * has and dst can take, and returns the count.
     */
    static int digestTo(String algorithm, byte[] src, int srcOffset, int digestSize, byte[] dst, int dstOffset)
    {
        // The count is the smallest of the digest size and the room left in src and in dst. For
        // example, digestSize 32 with 20 bytes left in dst copies 20.
        int count = Math.min(digestSize, Math.min(src.length - srcOffset, dst.length - dstOffset));
        System.arraycopy(src, srcOffset, dst, dstOffset, count);
        return count;
    }

    /** The digests by their one-byte id, 1 to 5; index 0 is no digest. */
    private static final String[] DIGESTS = { null, "SHA1", "SHA224", "SHA256", "SHA384", "SHA512" };

    /** The digest with the id (1 SHA1, 2 SHA224, 3 SHA256, 4 SHA384, 5 SHA512), else defaultName. */
    static String getDigestAlgorithm(int id, String defaultName)
    {
        // Id 0, negative ids and ids from 6 up all give defaultName.
        return id >= 1 && id < DIGESTS.length ? DIGESTS[id] : defaultName;
    }

    /** The digest whose id the first byte holds, else defaultName. */
    static String toAlgorithmName(byte[] id, String defaultName)
    {
        // The byte is signed, so values 0x80 and above arrive negative and give defaultName.
        return id == null || id.length == 0 ? defaultName : getDigestAlgorithm(id[0], defaultName);
    }

    /** The id of the digest name, or 0 for a name that has none. */
    static byte toAlgorithmId(String name)
    {
        for (int id = 1; id < DIGESTS.length; id++)
        {
            // The match ignores case but not hyphens, so "sha256" gives 3 and "SHA-256" gives 0. A
            // null name matches nothing and gives 0.
            if (DIGESTS[id].equalsIgnoreCase(name))
            {
                return (byte) id;
            }
        }
        return 0;
    }

    /** The PSS salt length that goes with the digest: its output length, 20 when not known. */
    static int defaultSaltLength(String digestName)
    {
        // Uppercasing and dropping hyphens lets "sha-256" match SHA256. A null name falls through
        // to 20.
        String name = digestName == null ? "" : digestName.toUpperCase().replace("-", "");
        if (name.equals("MD5"))
        {
            return 16;
        }
        if (name.equals("SHA224") || name.equals("SHA512224"))
        {
            return 28;
        }
        if (name.equals("SHA256") || name.equals("SHA512256"))
        {
            return 32;
        }
        if (name.equals("SHA384"))
        {
            return 48;
        }
        if (name.equals("SHA512"))
        {
            return 64;
        }
        // 20 is the SHA-1 output length, so SHA1 and every unlisted name get it.
        return 20;
    }
}
