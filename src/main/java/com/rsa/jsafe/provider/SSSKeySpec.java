package com.rsa.jsafe.provider;

import java.security.spec.KeySpec;
import java.util.Arrays;

/**
 * A secret shared with Shamir secret sharing: the threshold, the modulus, the x and y values of
 * the shares, the digest and the digest of the secret.
 */
public class SSSKeySpec implements KeySpec {

    private final int keyThreshold;
    private final byte[] modulus;
    private final byte[][] xData;
    private final byte[][] yData;
    private final String digest;
    private final byte[] digestData;

    /**
     * All arrays are kept by reference, so clearSensitiveData zeroes the caller's arrays too. The
     * getters return them as they are.
     */
    public SSSKeySpec(int keyThreshold, byte[] modulus, byte[][] xData, byte[][] yData, String digest, byte[] digestData) {
        this.keyThreshold = keyThreshold;
        this.modulus = modulus;
        this.xData = xData;
        this.yData = yData;
        this.digest = digest;
        this.digestData = digestData;
    }

    public int getKeyThreshold() {
        return keyThreshold;
    }

    public byte[] getModulus() {
        return modulus;
    }

    public byte[][] getXData() {
        return xData;
    }

    public byte[][] getYData() {
        return yData;
    }

    public String getDigest() {
        return digest;
    }

    public byte[] getDigestData() {
        return digestData;
    }

    /** Wipes the shares and the digest of the secret. */
    public void clearSensitiveData() {
        // Each share row is zeroed in place. Null outer arrays and null rows are skipped; the
        // modulus and digest name are left as they are.
        wipe(xData);
        wipe(yData);
        if (digestData != null) {
            Arrays.fill(digestData, (byte) 0);
        }
    }

    private static void wipe(byte[][] data) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                if (data[i] != null) {
                    Arrays.fill(data[i], (byte) 0);
                }
            }
        }
    }
}
