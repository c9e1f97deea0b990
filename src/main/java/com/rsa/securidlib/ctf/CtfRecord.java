/*
 * Turns a URL-encoded base64 string into the payload bytes and reads typed fields from a separate
 * data array at positions given by SegmentReader.bodyOffset. checkDevice compares a 32-byte hash
 * stored in payload with hashes built from up to three device identifiers and remembers which one
 * matched. decryptPayload derives a key through CtfUtil.decryptBlock and decrypts 176 payload
 * bytes with PayloadCipher. The constructor leaves data null, so it must be assigned before any
 * getter runs, or the getter throws NullPointerException.
 */
package com.rsa.securidlib.ctf;

import com.rsa.primitives.PayloadCipher;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.TokenInfo2;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public class CtfRecord implements CtfConstants {
    private static final String logTag = "com.rsa.securidlib.ctf.i";
    /**
     * Holds the raw input until the constructor replaces it with the URL-decoded text.
     */
    private String ctfText;
    private SealedSecret hashProvider;
    private TokenInfo2 deviceIdSource;
    /**
     * Empty until checkDevice finds a match, then the identifier that matched.
     */
    String matchedDeviceId;
    /**
     * Base64-decoded input, read by matchesHash and decryptPayload through
     * SegmentReader.fieldOffset.
     */
    byte[] payload;
    byte[] data;

    public CtfRecord(String ctfString, SealedSecret hasher, TokenInfo2 tokenSerialProvider) throws InvalidCtfFormatException, InvalidParameterException, UnsupportedEncodingException {
        DebugLog.getInstance();
        if (ctfString == null || hasher == null || tokenSerialProvider == null) {
            throw new InvalidParameterException();
        }
        // The length check runs on the raw, still URL-encoded text, before any decoding.
        if (ctfString.length() < 275) {
            DebugLog.getInstance();
            new StringBuilder("length is too short - ").append(ctfString.length());
            throw new InvalidCtfFormatException();
        }
        this.ctfText = ctfString;
        this.hashProvider = hasher;
        this.deviceIdSource = tokenSerialProvider;
        this.matchedDeviceId = "";
        // URL decoding must come first so that percent escapes are resolved and spaces are turned
        // back into '+' before base64 decoding.
        this.ctfText = CtfUtil.urlDecode(this.ctfText);
        this.payload = CtfUtil.base64Decode(this.ctfText);
        this.data = null;
        new StringBuilder("CTF byte array m_dataBytes: = ").append(this.payload != null);
        DebugLog.getInstance();
        DebugLog.getInstance();
    }

    /**
     * Hashes timeData followed by the padded serial and compares the result with the 32 bytes at
     * payload field 3. Any Exception while copying or hashing yields false, an Error is rethrown
     * after both buffers are wiped, and a failure during wiping still returns the comparison
     * already made.
     */
    private boolean matchesHash(byte[] paddedSerial, byte[] timeData) {
        byte[] storedHash = null;
        byte[] bytesToHash = null;
        boolean equal = false;
        try {
            storedHash = new byte[32];
            System.arraycopy(this.payload, SegmentReader.fieldOffset(3), storedHash, 0, 32);
            bytesToHash = CtfUtil.hashConcat(timeData, paddedSerial);
            // Arrays.equals also requires equal lengths, so a hash of any length other than 32
            // bytes never matches.
            equal = Arrays.equals(storedHash, bytesToHash);
            try {
                SealedSecret.wipeAll(storedHash);
                if (bytesToHash != null) {
                    SealedSecret.wipeAll(bytesToHash);
                }
                return equal;
            } catch (Exception e) {
                return equal;
            }
        } catch (Exception e2) {
            try {
                if (storedHash != null) {
                    SealedSecret.wipeAll(storedHash);
                }
                if (bytesToHash == null) {
                    return equal;
                }
                SealedSecret.wipeAll(bytesToHash);
                return equal;
            } catch (Exception e3) {
                return false;
            }
        } catch (Throwable th) {
            try {
                if (storedHash != null) {
                    SealedSecret.wipeAll(storedHash);
                }
                if (bytesToHash != null) {
                    SealedSecret.wipeAll(bytesToHash);
                }
            } catch (Exception e4) {
            }
            throw th;
        }
    }

    /**
     * Only 30, 60 or 90 in field 13 pass through; any other byte, e.g. 45, gives 0.
     */
    public final int getSpecialCode() {
        int offset = SegmentReader.bodyOffset(13);
        int val = this.data[offset];
        if (30 != val && 60 != val && 90 != val) {
            return 0;
        }
        return val;
    }

    /**
     * Field 11 passes through only 6 or 8; anything else gives 0.
     */
    public final int getVariant() {
        int offset = SegmentReader.bodyOffset(11);
        int val = this.data[offset];
        if (6 != val && 8 != val) {
            return 0;
        }
        return val;
    }

    /**
     * Any nonzero byte in field 10, even -1, returns 9; zero returns 0.
     */
    public final int getFlag() {
        int offset = SegmentReader.bodyOffset(10);
        if (0 != this.data[offset]) {
            return 9;
        }
        return 0;
    }

    /**
     * Reads at most 96 bytes of field 18 up to the first zero byte. Bytes are sign-extended when
     * cast to char, so only 0 to 127 give the matching ASCII character.
     */
    public final String getLabel() {
        String serial = "";
        int offset = SegmentReader.bodyOffset(18);
        int length = 0;
        while (length < 96) {
            char curChar = (char) this.data[offset + length];
            if (0 == curChar) {
                break;
            }
            serial = serial + curChar;
            length++;
        }
        return serial;
    }

    /**
     * Returns a fresh 16-byte copy of field 7, so wiping it leaves data untouched.
     */
    final byte[] getSeedBytes() {
        int offset = SegmentReader.bodyOffset(7);
        byte[] seedData = new byte[16];
        System.arraycopy(this.data, offset, seedData, 0, 16);
        return seedData;
    }

    /**
     * Only a byte equal to 1 in field 8 is reported; every other value gives 0.
     */
    public final int getVersionFlag() {
        int offset = SegmentReader.bodyOffset(8);
        int val = this.data[offset];
        if (1 != val) {
            return 0;
        }
        return val;
    }

    /**
     * Builds a big-endian long from the 8 bytes of field 15. Masking each byte with 255 stops sign
     * extension, e.g. bytes 00 00 00 00 00 00 01 FF give 511.
     */
    public final long getSeedTime() {
        int offset = SegmentReader.bodyOffset(15);
        byte[] data = new byte[8];
        System.arraycopy(this.data, offset, data, 0, 8);
        return (long) (data[0] & 255) << 56 | (long) (data[1] & 255) << 48 | (long) (data[2] & 255) << 40 | (long) (data[3] & 255) << 32 | (long) (data[4] & 255) << 24 | (long) (data[5] & 255) << 16 | (long) (data[6] & 255) << 8 | (long) (data[7] & 255) << 0;
    }

    /**
     * Decodes field 14 the same way as getSeedTime.
     */
    public final long getIssueTime() {
        int offset = SegmentReader.bodyOffset(14);
        byte[] data = new byte[8];
        System.arraycopy(this.data, offset, data, 0, 8);
        return (long) (data[0] & 255) << 56 | (long) (data[1] & 255) << 48 | (long) (data[2] & 255) << 40 | (long) (data[3] & 255) << 32 | (long) (data[4] & 255) << 24 | (long) (data[5] & 255) << 16 | (long) (data[6] & 255) << 8 | (long) (data[7] & 255) << 0;
    }

    /**
     * Reads at most 16 bytes of field 6 up to the first zero byte; a field with no zero byte
     * yields all 16 characters.
     */
    public final String getTokenSerial() {
        String serial = "";
        int offset = SegmentReader.bodyOffset(6);
        int length = 0;
        while (length < 16) {
            char curChar = (char) this.data[offset + length];
            if (0 == curChar) {
                return serial;
            }
            serial = serial + curChar;
            length++;
        }
        return serial;
    }

    /**
     * Tries the token type, the device id and the token id in that order, skips null ones, and
     * stops at the first whose padded form matches. Throws only when all three are null; when none
     * match it returns false and leaves matchedDeviceId unchanged.
     */
    public final boolean checkDevice(byte[] dt) throws DeviceIDInaccessibleException {
        boolean isMatch = false;
        String[] tokenSerialIdentifiers = new String[3];
        tokenSerialIdentifiers[0] = this.deviceIdSource.getTokenType();
        tokenSerialIdentifiers[1] = this.deviceIdSource.getDeviceId();
        tokenSerialIdentifiers[2] = this.deviceIdSource.getTokenId();
        if (tokenSerialIdentifiers[0] == null && tokenSerialIdentifiers[1] == null && tokenSerialIdentifiers[2] == null) {
            throw new DeviceIDInaccessibleException();
        }
        int i = 0;
        while (i < 3) {
            String serial = tokenSerialIdentifiers[i];
            if (serial != null) {
                byte[] encoded = null;
                try {
                    encoded = CtfUtil.toPaddedSerial(serial);
                    if (matchesHash(encoded, dt)) {
                        this.matchedDeviceId = tokenSerialIdentifiers[i];
                        return true;
                    }
                } finally {
                    // The padded serial is wiped in finally even when a match returns early.
                    if (encoded != null) {
                        try {
                            SealedSecret.wipeAll(encoded);
                        } catch (Exception e2) {
                        }
                    }
                }
            }
            i++;
        }
        return isMatch;
    }

    /**
     * The key comes from keyB, inputData, twBytes and finalBytes, and inputData is also passed to
     * PayloadCipher. Key derivation failures surface as DecryptFailException. The finally block
     * passes the caller's inputData to wipeAll together with the ciphertext and the key, so
     * callers must not reuse inputData afterwards.
     */
    public final byte[] decryptPayload(byte[] inputData, byte[] twBytes, byte[] finalBytes) throws DecryptFailException, InvalidParameterException {
        byte[] cipherText = null;
        byte[] key = null;
        try {
            cipherText = new byte[176];
            System.arraycopy(this.payload, SegmentReader.fieldOffset(6), cipherText, 0, 176);
            DebugLog.getInstance();
            key = CtfUtil.decryptBlock(keyB, inputData, twBytes, finalBytes);
            new StringBuilder("key value is : key = ").append(key != null);
            DebugLog.getInstance();
            byte[] decryptedBytes = new PayloadCipher().decrypt(cipherText, inputData, key);
            DebugLog.getInstance();
            DebugLog.getInstance();
            return decryptedBytes;
        } finally {
            try {
                if (cipherText != null) {
                    SealedSecret.wipeAll(cipherText);
                }
                SealedSecret.wipeAll(inputData);
                if (key != null) {
                    SealedSecret.wipeAll(key);
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the second byte of field 17 as a signed value, e.g. 0xF0 gives -16.
     */
    public final int getCheckByte() {
        int offset = SegmentReader.bodyOffset(17);
        return this.data[offset + 1];
    }

    /**
     * Field 12 passes through only 31, 32 or 33; any other value, including 0, defaults to 30.
     */
    public final int getTokenType() {
        int offset = SegmentReader.bodyOffset(12);
        int val = this.data[offset];
        if (32 != val && 31 != val && 33 != val) {
            return 30;
        }
        return val;
    }

    /**
     * Decodes field 16 the same way as getSeedTime.
     */
    public final long getUnlockTime() {
        int offset = SegmentReader.bodyOffset(16);
        byte[] data = new byte[8];
        System.arraycopy(this.data, offset, data, 0, 8);
        return (long) (data[0] & 255) << 56 | (long) (data[1] & 255) << 48 | (long) (data[2] & 255) << 40 | (long) (data[3] & 255) << 32 | (long) (data[4] & 255) << 24 | (long) (data[5] & 255) << 16 | (long) (data[6] & 255) << 8 | (long) (data[7] & 255) << 0;
    }
}
