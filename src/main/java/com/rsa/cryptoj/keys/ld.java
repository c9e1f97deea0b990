/*
 * Holds the inputs for key-material derivation: the master secret, protocol version, both randoms,
 * the cipher algorithm and lengths, plus an optional cipher name and PRF settings. Both
 * constructors funnel into initialize, which validates and stores the values.
 * TlsKeyMaterialGenerator builds one in loadParameters and reads it back through the getters. On
 * JVMs that are neither Sun nor IBM, loadParameters also accepts this class as the spec type and
 * finds its getters by name.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.SecretKey;

public class ld implements AlgorithmParameterSpec
{
    private SecretKey masterSecret;
    private int majorVersion;
    private int minorVersion;
    private byte[] clientRandom;
    private byte[] serverRandom;
    private String cipherAlgorithm;
    private int cipherKeyLength;
    private int expandedCipherKeyLength; // Non-zero for exportable ciphers
    private int ivLength;
    private int macKeyLength;

    /**
     * PRF settings are stored exactly as given; TlsKeyMaterialGenerator passes null and zeros when
     * the source spec has no PRF getters.
     */
    private String prfHashAlgorithm;
    private int prfHashLength;
    private int prfBlockSize;

    /**
     * May be null; the thirteen-parameter constructor always passes null.
     */
    private String cipherName;

    /**
     * Behaves like the fourteen-parameter constructor with cipherName set to null.
     */
    public ld(SecretKey masterSecret,
                   int majorVersion,
                   int minorVersion,
                   byte[] clientRandom,
                   byte[] serverRandom,
                   String cipherAlgorithm,
                   int cipherKeyLength,
                   int expandedCipherKeyLength,
                   int ivLength,
                   int macKeyLength,
                   String prfHashAlgorithm,
                   int prfHashLength,
                   int prfBlockSize)
    {
        initialize(masterSecret,
                   majorVersion,
                   minorVersion,
                   clientRandom,
                   serverRandom,
                   cipherAlgorithm,
                   cipherKeyLength,
                   expandedCipherKeyLength,
                   ivLength,
                   macKeyLength,
                   null,
                   prfHashAlgorithm,
                   prfHashLength,
                   prfBlockSize);
    }

    public ld(SecretKey masterSecret,
                   int majorVersion,
                   int minorVersion,
                   byte[] clientRandom,
                   byte[] serverRandom,
                   String cipherAlgorithm,
                   int cipherKeyLength,
                   int expandedCipherKeyLength,
                   int ivLength,
                   int macKeyLength,
                   String cipherName,
                   String prfHashAlgorithm,
                   int prfHashLength,
                   int prfBlockSize)
    {
        initialize(masterSecret,
                   majorVersion,
                   minorVersion,
                   clientRandom,
                   serverRandom,
                   cipherAlgorithm,
                   cipherKeyLength,
                   expandedCipherKeyLength,
                   ivLength,
                   macKeyLength,
                   cipherName,
                   prfHashAlgorithm,
                   prfHashLength,
                   prfBlockSize);
    }

    private static int requireNonNegative(int value) {
        // Rejects negative lengths with IllegalArgumentException. Zero is allowed and tells the
        // generator that the matching key or IV is absent.
        if (value < 0) throw new IllegalArgumentException("Value must not be negative.");
        return value;
    }

    private void initialize(SecretKey masterSecret,
                            int majorVersion,
                            int minorVersion,
                            byte[] clientRandom,
                            byte[] serverRandom,
                            String cipherAlgorithm,
                            int cipherKeyLength,
                            int expandedCipherKeyLength,
                            int ivLength,
                            int macKeyLength,
                            String cipherName,
                            String prfHashAlgorithm,
                            int prfHashLength,
                            int prfBlockSize)
    {
        // A null masterSecret fails here with NullPointerException from getAlgorithm; only keys
        // whose algorithm is exactly TlsMasterSecret are accepted.
        if (!masterSecret.getAlgorithm().equals("TlsMasterSecret")) {
            throw new IllegalArgumentException("Not a TLS master secret.");
        }
        if (cipherAlgorithm == null) throw new NullPointerException();

        this.masterSecret = masterSecret;
        this.majorVersion = Checks.requireNonNegative(majorVersion);
        this.minorVersion = Checks.requireNonNegative(minorVersion);

        // The randoms are cloned on the way in, and the getters clone them on the way out, so no
        // caller can change the stored arrays; a null random throws NullPointerException here.
        this.clientRandom = clientRandom.clone();
        this.serverRandom = serverRandom.clone();
        this.cipherAlgorithm = cipherAlgorithm;
        this.cipherKeyLength = requireNonNegative(cipherKeyLength);
        this.expandedCipherKeyLength = requireNonNegative(expandedCipherKeyLength);
        this.ivLength = requireNonNegative(ivLength);
        this.macKeyLength = requireNonNegative(macKeyLength);

        this.cipherName = cipherName;
        this.prfHashAlgorithm = prfHashAlgorithm;
        this.prfHashLength = prfHashLength;
        this.prfBlockSize = prfBlockSize;
    }

    public SecretKey getMasterSecret()
    {
        // Returns the stored SecretKey object itself, not a copy.
        return masterSecret;
    }

    public int getMajorVersion()
    {
        return majorVersion;
    }

    public int getMinorVersion()
    {
        return minorVersion;
    }

    public byte [] getClientRandom()
    {
        return clientRandom.clone();
    }

    public byte [] getServerRandom()
    {
        return serverRandom.clone();
    }

    public String getCipherAlgorithm()
    {
        return cipherAlgorithm;
    }

    public int getCipherKeyLength()
    {
        return cipherKeyLength;
    }

    public int getExpandedCipherKeyLength()
    {
        return expandedCipherKeyLength;
    }

    public int getIvLength()
    {
        return ivLength;
    }

    public int getMacKeyLength()
    {
        return macKeyLength;
    }

    public String getPRFHashAlg()
    {
        return prfHashAlgorithm;
    }

    public int getPRFHashLength()
    {
        return prfHashLength;
    }

    public int getPRFBlockSize()
    {
        return prfBlockSize;
    }

    public String getCipherName()
    {
        return cipherName;
    }
}
