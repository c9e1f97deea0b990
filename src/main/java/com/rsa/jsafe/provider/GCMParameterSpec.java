package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES-GCM parameters: tag length, IV length and the IV (null when it is to be generated). As an
 * IV they are laid out as one byte of tag length, eight bytes of IV length, then the IV.
 */
public class GCMParameterSpec implements AlgorithmParameterSpec {

    private final int tagLength;
    private final long ivLength;
    private final byte[] iv;

    public GCMParameterSpec(int tagLength, long ivLength) {
        this(tagLength, ivLength, null);
    }

    public GCMParameterSpec(int tagLength, long ivLength, byte[] iv) {
        this.tagLength = tagLength;
        this.ivLength = ivLength;
        // A null IV stays null, meaning it is to be generated. Otherwise a copy is kept.
        this.iv = (iv == null) ? null : iv.clone();
    }

    public int getTagLength() {
        return tagLength;
    }

    public byte[] convertToIV() {
        // With no IV, the output is just the 9 header bytes.
        int len = (iv == null) ? 0 : iv.length;
        byte[] out = new byte[9 + len];
        out[0] = (byte) tagLength;
        for (int i = 0; i < 8; i++) {
            // Big-endian: an ivLength of 12 gives seven zero bytes, then 0x0C.
            out[1 + i] = (byte) (ivLength >>> (56 - 8 * i));
        }
        if (iv != null) {
            System.arraycopy(iv, 0, out, 9, len);
        }
        return out;
    }
}
