package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.ObjectIdentifier;
import com.rsa.cryptoj.keys.ObjectIdentifier2;

/**
 * Looks up the algorithms the CMS recipient information objects are built with.
 */
public final class InfoObjectFactory {

    /**
     * The first row contained in the name wins, so row order decides when a name contains more
     * than one entry.
     */
    private static final String[][] DIGESTS = {
        { "SHA512", "2.16.840.1.101.3.4.2.3" },
        { "SHA384", "2.16.840.1.101.3.4.2.2" },
        { "SHA256", "2.16.840.1.101.3.4.2.1" },
        { "SHA224", "2.16.840.1.101.3.4.2.4" },
        { "SHA1", "1.3.14.3.2.26" },
    };

    private InfoObjectFactory() {
    }

    /**
     * Returns the digest named in a key transport transformation (e.g.
     * "RSA/ECB/OAEPWithSHA256AndMGF1Padding"), or null when it names none.
     */
    public static ObjectIdentifier2 getDigestAlgoForKeyTransportAlgo(String transformation) {
        // The name must not be null. Case and hyphens are dropped, so
        // "OAEPWithSHA-256AndMGF1Padding" becomes "OAEPWITHSHA256ANDMGF1PADDING" and matches
        // SHA256.
        String name = transformation.toUpperCase().replace("-", "");
        for (int i = 0; i < DIGESTS.length; i++) {
            if (name.contains(DIGESTS[i][0])) {
                return new ObjectIdentifier2(DIGESTS[i][1]);
            }
        }
        return null;
    }
}
