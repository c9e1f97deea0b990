package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES-CCM parameters: MAC length, IV length, data length and nonce. As an IV they are laid out
 * as one byte of MAC length, eight bytes of IV length, eight bytes of data length, then the nonce.
 */
public class CCMParameterSpec implements AlgorithmParameterSpec {

    private final int macLength;
    private final long ivLength;
    private final long dataLength;
    private final byte[] nonce;

    public CCMParameterSpec(int macLength, long ivLength, long dataLength, byte[] nonce) {
        this.macLength = macLength;
        this.ivLength = ivLength;
        this.dataLength = dataLength;
        // The nonce is copied here and in getNonce, so callers cannot change it. A null nonce
        // throws NullPointerException.
        this.nonce = nonce.clone();
    }

    public int getMacLength() {
        return macLength;
    }

    public byte[] getNonce() {
        return nonce.clone();
    }

    public byte[] convertToIV() {
        // 17 is 1 MAC-length byte plus 8 IV-length bytes plus 8 data-length bytes. For example, a
        // 13-byte nonce gives a 30-byte IV.
        byte[] iv = new byte[17 + nonce.length];
        // Only the low 8 bits are kept: 16 gives 0x10, and 256 would give 0.
        iv[0] = (byte) macLength;
        for (int i = 0; i < 8; i++) {
            // Big-endian: i = 0 shifts by 56, so the most significant byte comes first.
            iv[1 + i] = (byte) (ivLength >>> (56 - 8 * i));
            iv[9 + i] = (byte) (dataLength >>> (56 - 8 * i));
        }
        System.arraycopy(nonce, 0, iv, 17, nonce.length);
        return iv;
    }
}
