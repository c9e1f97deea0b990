/*
 * Parses an 81-character compact token string, checks its typing checksum, and later unwraps a
 * 16-byte key and checks which device identifier the token is bound to. The constructor cleans the
 * text, checks its length, verifies the trailing 15-bit checksum with a CBC-MAC over the rest, and
 * decodes the middle characters into the flags bit vector. deriveKey and matchesDevice both read
 * fixed bit positions of flags and the identifiers from deviceInfo. deriveKey also unseals
 * deviceKey. matchedId is only set by a successful matchesDevice.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.CtfTypoChecksumException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.crypto.SeededCipher;
import com.rsa.securidlib.crypto.CbcMac;
import com.rsa.securidlib.crypto.CbcCipher;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.crypto2.BitVector;
import com.rsa.securidlib.TokenInfo2;

/**
 * Holds the raw and cleaned token text and the decoded bits, plus the device key and identifiers
 * used later; magic comes from the CtfMagic interface.
 */
public final class CtfToken implements CtfMagic {
    /**
     * Length is checked twice: first on the raw text, which may still hold spaces or dashes, then
     * on the cleaned bytes, which must be exactly 81. Null arguments are rejected before any
     * parsing.
     */
    public CtfToken(String ctfString, SealedSecret deviceKey, TokenInfo2 deviceInfo) throws CtfTypoChecksumException, InvalidCtfFormatException, InvalidParameterException {
        if ((ctfString == null) || (deviceKey == null) || (deviceInfo == null)) {
            throw new InvalidParameterException();
        }
        if (ctfString.length() < 81) {
            throw new InvalidCtfFormatException();
        }
        this.ctfString = ctfString;
        this.deviceKey = deviceKey;
        this.deviceInfo = deviceInfo;
        this.matchedId = "";
        this.ctfBytes = toCtfBytes(this.ctfString);
        // Cleaning can drop characters, so raw text of 81 or more characters can still shrink
        // below 81 here; longer cleaned text is rejected too.
        if (this.ctfBytes.length != 81) {
            throw new InvalidCtfFormatException();
        }
        if (verifyChecksum(this.ctfBytes) == false) {
            throw new CtfTypoChecksumException();
        }
        // The payload skips the first 13 bytes and the last 5 checksum bytes: 81 - 18 = 63 bytes,
        // taken from index 13 up to 75.
        byte[] payload = new byte[this.ctfBytes.length - 18];
        System.arraycopy(this.ctfBytes, 13, payload, 0, (this.ctfBytes.length - 18));
        this.flags = CtfCodec.decodeBits(payload);
    }
    
    /**
     * Bit 130 decides whether the unsealed device key bytes go into the key-derivation seed.
     */
    private boolean includesKeyBytes() {
        return this.flags.bits[130];
    }
    
    /**
     * Recomputes the checksum from the first length-5 bytes and compares it bit by bit with the 15
     * bits decoded from the last 5 bytes; false on the first mismatch.
     */
    private static boolean verifyChecksum(byte[] data) throws InvalidCtfFormatException {
        byte[] checksumBytes = new byte[5];
        System.arraycopy(data, (data.length - 5), checksumBytes, 0, 5);
        BitVector expected = CtfCodec.decodeBits(checksumBytes);
        CbcMac mac = new CbcMac();
        byte[] body = new byte[(data.length - 5)];
        System.arraycopy(data, 0, body, 0, (data.length - 5));
        byte[] digest = mac.computeMac(body);
        BitVector actual = new BitVector(15);
        // Java bytes are signed, so negative values get 256 added to read them as 0..255. For
        // example, -91 becomes 165.
        int value = digest[0];
        if (value < 0) {
            value = (value + 256);
        }
        int byteIndex = 0;
        int mask = 128;
        // Unpack the leading 15 bits of the digest, most significant first.
        int bit = 0;
        // Walks a mask from 128 down to 1; when it reaches 0 the next digest byte is loaded. With
        // 15 bits this reads all of digest[0] and the top 7 bits of digest[1]. If digest[0] is
        // 165, the first eight bits are 1,0,1,0,0,1,0,1.
        while (bit < 15) {
            if (value >= mask) {
                actual.bits[bit] = true;
                value -= mask;
            }
            mask /= 2;
            if (mask == 0) {
                byteIndex += 1;
                value = digest[byteIndex];
                if (value < 0) {
                    value = (value + 256);
                }
                mask = 128;
            }
            bit += 1;
        }
        int index = 0;
        while (index < 15) {
            if (actual.bits[index] != expected.bits[index]) {
                return false;
            }
            index += 1;
        }
        return true;
    }
    
    /**
     * Trims, uppercases, then deletes every character that is neither uppercase nor a digit. For
     * example, " 12-34 ab" becomes "1234AB", six bytes. Each remaining char is cast to a byte,
     * keeping only its low 8 bits.
     */
    private static byte[] toCtfBytes(String text) throws InvalidParameterException {
        if (text == null) {
            throw new InvalidParameterException();
        }
        StringBuffer buffer = new StringBuffer(text.trim().toUpperCase());
        int index = 0;
        while (index < buffer.length()) {
            if (Character.isUpperCase(buffer.charAt(index)) || Character.isDigit(buffer.charAt(index))) {
                index += 1;
            } else {
                buffer.deleteCharAt(index);
            }
        }
        byte[] result = new byte[buffer.length()];
        int position = 0;
        while (position < buffer.length()) {
            result[position] = (byte) buffer.charAt(position);
            position += 1;
        }
        return result;
    }
    
    /**
     * Keeps only ASCII A-Z and 0-9 after uppercasing, which is narrower than the Character tests
     * in toCtfBytes. A null argument throws NullPointerException.
     */
    private static String normalize(String text) {
        String upper = text.toUpperCase();
        String result = "";
        int index = 0;
        while (index < upper.length()) {
            char c = upper.charAt(index);
            if ((c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                result = (result + c);
            }
            index += 1;
        }
        return result;
    }
    
    /**
     * Bit 131 decides whether a normalized device identifier goes into the seed and whether
     * matchesDevice checks anything at all.
     */
    private boolean includesIdString() {
        return this.flags.bits[131];
    }
    
    /**
     * Tries each identifier in order: token type, device ID, then token ID only when it is
     * non-null. For each one it builds a seed, MACs it into a cipher key, and deciphers the first
     * 128 flag bits into 16 bytes. It returns the first result whose 15-bit checksum matches. A
     * checksum failure on any candidate but the last is swallowed so the next is tried; on the
     * last it propagates.
     */
    public final byte[] deriveKey() throws CtfPasswordIncorrectException {
        String tokenId = this.deviceInfo.getTokenId();
        int candidateCount;
        if (tokenId == null) {
            candidateCount = 2;
        } else {
            candidateCount = 3;
        }
        String[] candidates = new String[candidateCount];
        candidates[0] = this.deviceInfo.getTokenType();
        candidates[1] = this.deviceInfo.getDeviceId();
        if (tokenId != null) {
            candidates[2] = tokenId;
        }
        int attempt = 0;
        while (attempt < candidateCount) {
            try {
                String candidate = candidates[attempt];
                // The plain key bytes are copied into the seed and then wiped at once, whether or
                // not bit 130 used them.
                byte[] keyBytes = this.deviceKey.getPlainData();
                String normalizedId = normalize(candidate);
                int seedLength = 0;
                if (this.includesKeyBytes()) {
                    seedLength += keyBytes.length;
                }
                if (this.includesIdString()) {
                    seedLength += normalizedId.length();
                }
                // The seed is laid out as key bytes (if bit 130), then normalized identifier (if
                // bit 131), then six magic bytes. For example, a 16-byte key and "ABC123" with
                // both bits set give 16 + 6 + 6 = 28 bytes.
                byte[] seed = new byte[(seedLength + magic.length)];
                int offset = 0;
                if (this.includesKeyBytes()) {
                    offset = keyBytes.length;
                    System.arraycopy(keyBytes, 0, seed, 0, offset);
                }
                SealedSecret.wipeAll(keyBytes);
                if (this.includesIdString()) {
                    // normalize leaves only ASCII characters, so getBytes yields exactly
                    // normalizedId.length() bytes and the offset stays aligned.
                    System.arraycopy(normalizedId.getBytes(), 0, seed, offset, normalizedId.length());
                    offset += normalizedId.length();
                }
                seed[offset++] = magic[0];
                seed[offset++] = magic[1];
                seed[offset++] = magic[2];
                seed[offset++] = magic[3];
                seed[offset++] = magic[4];
                seed[offset] = magic[5];
                byte[] macKey = new CbcMac().computeMac(seed);
                SeededCipher seededCipher = new SeededCipher();
                seededCipher.init(macKey, 0, false);
                byte[] result = new byte[16];
                byte[] encrypted = this.flags.toBytes(0, 128);
                CbcCipher cipher = seededCipher.cipher;
                byte[] sBox = cipher.sBox;
                int[] state = new int[16];
                int[] columns = new int[4];
                int index = 0;
                while (index < 16) {
                    // Initial whitening: each of the 16 bytes is XORed with initialKey and masked
                    // to 0..255.
                    state[index] = ((encrypted[index] ^ cipher.initialKey[index]) & 255);
                    index += 1;
                }
                // Nine full AES-style rounds: substitution, row shift and column mixing, then round key.
                int round = 1;
                int keyIndex = 32;
                while (round <= 9) {
                    int column = 0;
                    int row = 0;
                    // For each output column, the bytes read step back by 3 modulo 16, starting at
                    // the position the previous column ended on. Column 0 reads 0,13,10,7 and
                    // column 1 reads 4,1,14,11, which is the inverse row-shift pattern of the AES
                    // standard.
                    while (column < 4) {
                        int s0 = sBox[state[row] & 0xff] & 0xff;
                        row -= 3;
                        int row1 = row & 0xf;
                        int s1 = sBox[state[row1] & 0xff] & 0xff;
                        int row2 = row1 - 3 & 0xf;
                        int s2 = sBox[state[row2] & 0xff] & 0xff;
                        int row3 = row2 - 3 & 0xf;
                        int s3 = sBox[state[row3] & 0xff] & 0xff;
                        int s01 = s0 ^ s1;
                        row = row3 - 3 & 0xf;
                        // Each shift-left doubles in GF(2^8). A result of 256 or more is reduced
                        // with 0x11b: for example, 0x80 doubled is 0x100, which becomes 0x1b.
                        int t01 = s01 << 1;
                        if (t01 >= 256) {
                            t01 ^= 0x11b;
                        }
                        int s12 = s1 ^ s2;
                        int t12 = s12 << 1;
                        if (t12 >= 256) {
                            t12 ^= 0x11b;
                        }
                        int t23 = (s2 ^ s3) << 1;
                        if (t23 >= 256) {
                            t23 ^= 0x11b;
                        }
                        int t30 = (s3 ^ s0) << 1;
                        if (t30 >= 256) {
                            t30 ^= 0x11b;
                        }
                        int u0 = (t01 ^ t12) << 1;
                        if (u0 >= 256) {
                            u0 ^= 0x11b;
                        }
                        int u1 = (t12 ^ t23) << 1;
                        if (u1 >= 256) {
                            u1 ^= 0x11b;
                        }
                        int u01 = (u0 ^ u1) << 1;
                        if (u01 >= 256) {
                            u01 ^= 0x11b;
                        }
                        // Packs the mixed column big-endian, with row 0 in the top byte, so the
                        // unpacking below restores row order.
                        columns[column] = (s3 ^ s01 ^ u0 ^ u01 ^ t23) << 8 | ((t01 ^ (s12 ^ s3 ^ u0 ^ u01)) << 24
                                | (t12 ^ (s0 ^ s2 ^ s3 ^ u1 ^ u01)) << 16) | t30 ^ (s2 ^ s01 ^ u1 ^ u01);
                        column += 1;
                    }
                    int word = 0;
                    int position = 0;
                    // XORs each column word with a round key and writes it back into state, column
                    // by column.
                    while (word < 4) {
                        columns[word] ^= cipher.roundKeys[keyIndex];
                        state[position++] = columns[word] >>> 24;
                        state[position++] = (columns[word] >>> 16) & 255;
                        state[position++] = (columns[word] >>> 8) & 255;
                        state[position++] = columns[word] & 255;
                        word += 1;
                        keyIndex += 1;
                    }
                    // Each round reads four words and then steps back eight, a net move of minus
                    // four. Round 1 uses words 32..35, round 2 uses 28..31, and round 9 uses 0..3.
                    keyIndex -= 8;
                    round += 1;
                }
                // Final round without column mixing.
                result[0] = sBox[state[0]];
                result[1] = sBox[state[13]];
                result[2] = sBox[state[10]];
                result[3] = sBox[state[7]];
                result[4] = sBox[state[4]];
                result[5] = sBox[state[1]];
                result[6] = sBox[state[14]];
                result[7] = sBox[state[11]];
                result[8] = sBox[state[8]];
                result[9] = sBox[state[5]];
                result[10] = sBox[state[2]];
                result[11] = sBox[state[15]];
                result[12] = sBox[state[12]];
                result[13] = sBox[state[9]];
                result[14] = sBox[state[6]];
                result[15] = sBox[state[3]];
                // The last substitution above reuses the same 0,13,10,7 read pattern with no
                // mixing. This loop then XORs in finalKey.
                int byteIndex = 0;
                while (byteIndex < 16) {
                    result[byteIndex] ^= cipher.finalKey[byteIndex];
                    byteIndex += 1;
                }
                // Compares against the 15 bits starting at flag bit 159. A mismatch means the
                // seed, and so the candidate identifier or device key, was wrong for this token.
                if (!CtfCodec.verifyChecksum(result, this.flags.toBytes(159, 15))) {
                    throw new CtfPasswordIncorrectException();
                }
                return result;
            } catch (CtfPasswordIncorrectException e) {
                if (attempt == (candidateCount - 1)) {
                    throw e;
                }
            }
            attempt += 1;
        }
        return null;
    }
    
    /**
     * Returns true without looking at any identifier when bit 131 is clear. Otherwise it throws if
     * all three identifiers are null. It then checks each non-null one in the order token type,
     * device ID, token ID against the 15 bits at 174, and records the first match in matchedId.
     */
    public final boolean matchesDevice() throws DeviceIDInaccessibleException {
        if (this.includesIdString()) {
            String[] ids = {this.deviceInfo.getTokenType(), this.deviceInfo.getDeviceId(), this.deviceInfo.getTokenId()};
            if ((ids[0] == null) && (ids[1] == null) && (ids[2] == null)) {
                throw new DeviceIDInaccessibleException();
            } else {
                int index = 0;
                while (index < 3) {
                    if (ids[index] != null) {
                        String id = ids[index];
                        byte[] expected = this.flags.toBytes(174, 15);
                        // The normalized identifier is zero-padded to 40 bytes before checking;
                        // one longer than 40 characters makes the copy throw
                        // ArrayIndexOutOfBoundsException.
                        byte[] padded = new byte[40];
                        boolean matches;
                        if (id != null) {
                            String normalizedId = normalize(id);
                            int position = 0;
                            while (position < 40) {
                                padded[position] = 0;
                                position += 1;
                            }
                            int charIndex = 0;
                            while (charIndex < normalizedId.length()) {
                                padded[charIndex] = ((byte) normalizedId.charAt(charIndex));
                                charIndex += 1;
                            }
                            matches = CtfCodec.verifyChecksum(padded, expected);
                        } else {
                            matches = false;
                        }
                        if (matches) {
                            this.matchedId = ids[index];
                            return true;
                        }
                    }
                    index += 1;
                }
                return false;
            }
        } else {
            return true;
        }
    }
    
    /**
     * Reads the 14 bits from 144 through 157, most significant first, with weights 8192 down to 1.
     * For example, bits 144 and 157 set give 8193, which is then converted by dayOffsetToMillis.
     */
    public final long getSerialNumber() {
        int weight = 8192;
        int value = 0;
        int bit = 144;
        int remaining = 13;
        while (remaining >= 0) {
            if (this.flags.bits[bit]) {
                value += weight;
            }
            bit += 1;
            weight /= 2;
            remaining -= 1;
        }
        return CtfCodec.dayOffsetToMillis(value);
    }
    
    private String ctfString;
    /**
     * Starts empty and is only set to the identifier that matchesDevice accepted.
     */
    String matchedId;
    /**
     * Bits decoded from the 63 payload characters: 0..127 hold the wrapped key, 130 and 131 hold
     * the seed options, and 144, 159 and 174 start the date value and the two checksums.
     */
    BitVector flags;
    byte[] ctfBytes;
    private TokenInfo2 deviceInfo;
    private SealedSecret deviceKey;
}
