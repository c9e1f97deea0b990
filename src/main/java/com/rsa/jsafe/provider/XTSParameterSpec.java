package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * AES-XTS parameters: the 16-byte tweak and the data unit size. As an IV they are laid out as
 * the tweak followed by the size in four bytes.
 */
public class XTSParameterSpec implements AlgorithmParameterSpec {

    private final byte[] tweak;
    private final int dataUnitSize;

    public XTSParameterSpec(byte[] tweak, int dataUnitSize) {
        // Tweak length is not checked. The IV is always the tweak length plus 4 bytes, so a
        // 16-byte tweak gives 20.
        this.tweak = tweak.clone();
        this.dataUnitSize = dataUnitSize;
    }

    public byte[] convertToIV() {
        byte[] iv = new byte[tweak.length + 4];
        System.arraycopy(tweak, 0, iv, 0, tweak.length);
        for (int i = 0; i < 4; i++) {
            // Big-endian: a size of 512 gives the bytes 00 00 02 00 after the tweak.
            iv[tweak.length + i] = (byte) (dataUnitSize >>> (24 - 8 * i));
        }
        return iv;
    }
}
