package com.rsa.cryptoj.keys;

import com.rsa.jsafe.JSAFE_InvalidUseException;

/**
 * The Base64 codec behind JSAFE_Recode, working in update/final steps. The one parameter is the
 * encoded line length in characters ("Base64-64" breaks lines after 64 characters with "\n");
 * 0 writes one line. Decoding skips white space.
 */
public final class RecodeEngine implements Cloneable {
    private static final String ALGORITHM = "Base64";
    private static final char[] ALPHABET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();
    private static final byte PAD = '=';

    private final String device;
    private int[] params = new int[]{0};
    private int lineLength;

    /** Encoding: input bytes waiting for a full group of three. */
    private byte[] pendingBytes = new byte[3];
    private int pendingByteCount;
    /** Encoding: characters written on the current line. */
    private int column;

    /** Decoding: up to three characters waiting for a full group of four. */
    private byte[] quantum = new byte[4];
    private int quantumCount;
    /** Decoding: padding was read, so the data is complete. */
    private boolean padded;

    public RecodeEngine(String device) {
        this.device = device;
    }

    public void setParameters(int[] params) {
        // An empty array keeps the current line length. More than one value, or a negative one, is
        // rejected.
        if (params.length > 1 || (params.length == 1 && params[0] < 0)) {
            throw new IllegalArgumentException("Base64 takes one line length of 0 or more.");
        }
        if (params.length == 1) {
            this.params = params.clone();
        }
        // lineLength is only ever set here, so it changes only through setParameters.
        lineLength = this.params[0];
    }

    public String getAlgorithm() {
        return ALGORITHM;
    }

    public int[] getAlgorithmParameters() {
        return params.clone();
    }

    public String getDevice() {
        return device;
    }

    public void encodeInit() {
        clear();
    }

    public int encodeUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
        int out = outputOffset;
        for (int i = inputOffset; i < inputOffset + inputLen; i++) {
            pendingBytes[pendingByteCount++] = input[i];
            if (pendingByteCount == 3) {
                out = writeGroup(output, out, pendingBytes[0] & 0xff, pendingBytes[1] & 0xff,
                    pendingBytes[2] & 0xff, 4);
                pendingByteCount = 0;
            }
        }
        return out - outputOffset;
    }

    public int encodeFinal(byte[] output, int outputOffset) {
        int out = outputOffset;
        if (pendingByteCount > 0) {
            int b0 = pendingBytes[0] & 0xff;
            int b1 = pendingByteCount == 2 ? pendingBytes[1] & 0xff : 0;
            // Example: "Ma" leaves two pending bytes, written as three data characters and one
            // pad, giving "TWE=".
            out = writeGroup(output, out, b0, b1, 0, pendingByteCount + 1);
        }
        clear();
        return out - outputOffset;
    }

    /**
     * Writes the four characters of one group, of which the first chars are data and the rest
     * padding, breaking the line where the line length is reached.
     */
    private int writeGroup(byte[] output, int out, int b0, int b1, int b2, int chars) {
        // The three bytes form one 24-bit value, read as four 6-bit indexes with the highest
        // first.
        int bits = (b0 << 16) | (b1 << 8) | b2;
        for (int k = 0; k < 4; k++) {
            // The break goes before a character, so the output never ends with "\n" and each full
            // line holds exactly lineLength characters.
            if (lineLength > 0 && column == lineLength) {
                output[out++] = '\n';
                column = 0;
            }
            output[out++] = k < chars ? (byte) ALPHABET[(bits >> (18 - 6 * k)) & 0x3f] : PAD;
            column++;
        }
        return out;
    }

    public void decodeInit() {
        clear();
    }

    public int decodeUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset)
        throws JSAFE_InvalidUseException {
        int out = outputOffset;
        for (int i = inputOffset; i < inputOffset + inputLen; i++) {
            byte c = input[i];
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                continue;
            }
            // Rejected here: anything after a padded group, "=" in the first two places, and data
            // after "=" in the third place.
            if (padded || (c == PAD && quantumCount < 2) || (c != PAD && quantumCount == 3 && quantum[2] == PAD)) {
                throw new JSAFE_InvalidUseException("Invalid Base64 data.");
            }
            if (c != PAD && valueOf(c) < 0) {
                throw new JSAFE_InvalidUseException("Invalid Base64 character.");
            }
            quantum[quantumCount++] = c;
            if (quantumCount == 4) {
                out = decodeQuantum(output, out, 4);
            }
        }
        return out - outputOffset;
    }

    public int decodeFinal(byte[] output, int outputOffset) throws JSAFE_InvalidUseException {
        int out = outputOffset;
        // A group left without padding is decoded as far as it goes; a single character is no byte.
        if (quantumCount == 1 || (quantumCount > 1 && quantum[quantumCount - 1] == PAD)) {
            clear();
            throw new JSAFE_InvalidUseException("Incomplete Base64 data.");
        }
        if (quantumCount > 1) {
            out = decodeQuantum(output, out, quantumCount);
        }
        clear();
        return out - outputOffset;
    }

    /**
     * Decodes the first count characters of the group (two to four, padding included).
     */
    private int decodeQuantum(byte[] output, int out, int count) {
        int bits = 0;
        int dataChars = 0;
        for (int k = 0; k < 4; k++) {
            bits <<= 6;
            if (k < count && quantum[k] != PAD) {
                bits |= valueOf(quantum[k]);
                dataChars++;
            }
        }
        // A pad in the group sets padded, so decodeUpdate rejects any later non-space character.
        if (dataChars < count) {
            padded = true;
        }
        // n data characters give n - 1 bytes: four give 3, three give 2, and two give 1.
        for (int k = 0; k < dataChars - 1; k++) {
            output[out++] = (byte) (bits >> (16 - 8 * k));
        }
        quantumCount = 0;
        return out;
    }

    private static int valueOf(byte c) {
        if (c >= 'A' && c <= 'Z') {
            return c - 'A';
        }
        if (c >= 'a' && c <= 'z') {
            return c - 'a' + 26;
        }
        if (c >= '0' && c <= '9') {
            return c - '0' + 52;
        }
        if (c == '+') {
            return 62;
        }
        if (c == '/') {
            return 63;
        }
        return -1;
    }

    /**
     * An upper bound of the bytes the next update of inputLen bytes plus the final step write.
     */
    public int getOutputBufferSize(int inputLen, boolean encode) {
        if (encode) {
            int chars = (pendingByteCount + inputLen + 2) / 3 * 4;
            // Example: 100 bytes with line length 64 give 136 characters plus 2 breaks, 138 in
            // all.
            return lineLength > 0 ? chars + (column + chars) / lineLength : chars;
        }
        // White space counts as input here, so the bound can exceed what decoding writes.
        return (quantumCount + inputLen + 3) / 4 * 3;
    }

    /**
     * Wipes the buffered data and forgets the state of an encode or decode in progress.
     */
    public void clear() {
        // params and lineLength survive, so the engine can be reused with the same line length.
        ArrayZeroizer.zeroize(pendingBytes);
        ArrayZeroizer.zeroize(quantum);
        pendingByteCount = 0;
        quantumCount = 0;
        column = 0;
        padded = false;
    }

    public Object clone() {
        try {
            RecodeEngine copy = (RecodeEngine) super.clone();
            // The arrays are copied so the clone and the original never share buffered bytes.
            copy.params = params.clone();
            copy.pendingBytes = pendingBytes.clone();
            copy.quantum = quantum.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new Error(e);
        }
    }
}
