/*
 * Runs the TLS key derivation through a KdfSecretKeyFactory chosen by a version value and a digest
 * name. Also holds byte helpers: array concatenation, the "master secret" label and a table of
 * repeated-letter pads built once at class load.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.TLSKDFKeyGenSpec;

import java.util.Arrays;
import java.util.List;

import javax.crypto.SecretKey;

class TlsPrf {
    static final byte[] MASTER_SECRET_LABEL;
    static final byte[][] ssl3Pads;
    private static final int PAD_BYTE_BASE = 65;

    /**
     * 771 (TLS12_VERSION) selects the TLS 1.2 KDF, whose digest name is matched with or without a
     * hyphen. A null digest gives "KDFTLS12/null", and any other name gives KDFTLS12/SHA256. Every
     * other version value maps to KDFTLS10.
     */
    private static String kdfAlgorithmName(final int version, final String digestName) {
        if (version == 771) {
            if (digestName == null) {
                return "KDFTLS12/null";
            }
            if (digestName.equals("SHA224") || digestName.equals("SHA-224")) {
                return "KDFTLS12/SHA224";
            }
            if (digestName.equals("SHA384") || digestName.equals("SHA-384")) {
                return "KDFTLS12/SHA384";
            }
            if (digestName.equals("SHA512") || digestName.equals("SHA-512")) {
                return "KDFTLS12/SHA512";
            }
            return "KDFTLS12/SHA256";
        }
        else {
            return "KDFTLS10";
        }
    }

    static byte[] computePrf(final int version, final byte[] secret, final byte[] label, final byte[] seed, final int prf, final String digestName, final SecurityContext config, final List providers) {
        // The KDF name is picked from the prf argument, while version goes into the key-gen spec.
        // For example, prf 771 with "SHA-384" gives KDFTLS12/SHA384.
        final String kdfAlgorithmName = kdfAlgorithmName(prf, digestName);
        TLSKDFKeyGenSpec spec = null;
        // Any failure, from creating the factory to generating the key, becomes an
        // IllegalStateException carrying the cause.
        try {
            final KdfSecretKeyFactory generator = new KdfSecretKeyFactory(kdfAlgorithmName, config, providers);
            spec = new TLSKDFKeyGenSpec(version, secret, label, seed);
            final SecretKey key = generator.engineGenerateSecret(spec);
            return key.getEncoded();
        }
        catch (Exception cause) {
            throw new IllegalStateException("Could not compute secret.", cause);
        }
        finally {
            // spec is still null when the factory constructor throws. Otherwise its sensitive data
            // is cleared whether or not generation succeeded.
            if (spec != null) {
                spec.clearSensitiveData();
            }
        }
    }

    /**
     * Example: [1, 2] and [3] give [1, 2, 3]; neither input is modified.
     */
    static byte[] concatBytes(final byte[] a1, final byte[] a2) {
        final int a1Size = a1.length;
        final int a2Size = a2.length;

        final byte[] result = new byte[a1Size + a2Size];
        System.arraycopy(a1, 0, result, 0, a1Size);
        System.arraycopy(a2, 0, result, a1Size, a2Size);
        return result;
    }

    // Builds pads "A", "BB", "CCC", ... up to ten bytes long.
    private static byte[][] buildPads() {
        // Index i holds i + 1 bytes of value i + 65, so ssl3Pads[2] is three bytes of 67.
        final byte[][] result = new byte[10][];
        for (int i = 0; i < result.length; ++i) {
            final byte[] pad = new byte[i + 1];
            Arrays.fill(pad, (byte)(i + 65));
            result[i] = pad;
        }
        return result;
    }

    public static final int TLS10_VERSION = 769;
    public static final int TLS12_VERSION = 771;

    static {
        // Encoded with the platform default charset; the label is plain ASCII.
        MASTER_SECRET_LABEL = "master secret".getBytes();
        ssl3Pads = buildPads();
    }
}
