/*
 * Helpers for CtfRecord: padding a serial into a fixed 48-byte block, undoing the URL and base64
 * encoding of the input, hashing concatenated byte arrays, and deriving a key with KeyDeriver from
 * an assembled buffer. Each helper that builds a temporary concatenation hands it to
 * SealedSecret.wipeAll when it finishes, whether it returns or throws, and ignores errors from the
 * wipe itself.
 */
package com.rsa.securidlib.ctf;

import com.rsa.jsafe.JSAFE_Recode;
import com.rsa.primitives.Hasher;
import com.rsa.securidlib.ctf.exceptions.CtfPasswordIncorrectException;
import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public final class CtfUtil {

    /**
     * Uppercases the serial, keeps only A-Z and 0-9 and writes them from index 0, dropping any
     * beyond 48. For example, "ab-12 c" becomes A, B, 1, 2, C followed by 43 zero bytes. Null or
     * empty input returns 48 zero bytes.
     */
    public static byte[] toPaddedSerial(String serial) {
        byte[] paddedSerial = new byte[48];
        for (int i = 0; i < 48; i++) {
            paddedSerial[i] = 0;
        }
        if (serial == null || serial.length() == 0) {
            return paddedSerial;
        }
        String upperSerial = serial.toUpperCase();
        int index = 0;
        int pos = 0;
        while (pos < upperSerial.length() && index < 48) {
            char curChar = upperSerial.charAt(pos);
            if ((curChar >= 'A' && curChar <= 'Z') || (curChar >= '0' && curChar <= '9')) {
                paddedSerial[index] = (byte) upperSerial.charAt(pos);
                index++;
            }
            pos++;
        }
        return paddedSerial;
    }

    public static String urlDecode(String ctfString) throws InvalidCtfFormatException {
        String urlDecoded;
        try {
            urlDecoded = URLDecoder.decode(ctfString, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new InvalidCtfFormatException();
        }
        // URLDecoder turns every '+' into a space, and '+' is a valid base64 character, so this
        // puts it back. For example, "ab+c%2F" decodes to "ab c/" and is returned as "ab+c/".
        // Literal spaces in the input also become '+'.
        String decoded = urlDecoded.replace(" ", "+");
        DebugLog.getInstance();
        DebugLog.getInstance();
        return decoded;
    }

    /**
     * Decodes with the JSAFE "Base64-0" recoder into an array sized by getOutputBufferSize and
     * returns that whole array. The character count is passed as the input length, which equals
     * the UTF-8 byte count only for ASCII text. Any exception, including one from a null string,
     * becomes InvalidCtfFormatException.
     */
    public static final byte[] base64Decode(String ctfString) throws InvalidCtfFormatException {
        try {
            JSAFE_Recode recodeObj = JSAFE_Recode.getInstance("Base64-0", "Java");
            recodeObj.decodeInit();
            byte[] decodedCtf = new byte[recodeObj.getOutputBufferSize(ctfString.length())];
            recodeObj.decodeFinal(decodedCtf, recodeObj.decodeUpdate(ctfString.getBytes("UTF-8"), 0, ctfString.length(), decodedCtf, 0));
            return decodedCtf;
        } catch (Exception e) {
            throw new InvalidCtfFormatException();
        }
    }

    /**
     * Hashes data followed by twBytes, in that order; a null argument throws
     * InvalidParameterException. A Throwable from the hash is rethrown only after the
     * concatenation is wiped.
     */
    static final byte[] hashConcat(byte[] data, byte[] twBytes) throws EncryptFailException, InvalidParameterException {
        if (twBytes == null || data == null) {
            throw new InvalidParameterException();
        }
        byte[] concat = new byte[twBytes.length + data.length];
        System.arraycopy(data, 0, concat, 0, data.length);
        System.arraycopy(twBytes, 0, concat, data.length, twBytes.length);
        Hasher hashObj = new Hasher();
        try {
            byte[] concatHash = hashObj.hash(concat);
            try {
                SealedSecret.wipeAll(concat);
                return concatHash;
            } catch (Exception e) {
                return concatHash;
            }
        } catch (Throwable th) {
            try {
                SealedSecret.wipeAll(concat);
            } catch (Exception e2) {
            }
            throw th;
        }
    }

    // Concatenates the first 16 bytes of data, the pin and the optional final bytes, then hashes them
    static final byte[] hashWithSalt(byte[] data, byte[] finalBytes, byte[] pin) throws CtfPasswordIncorrectException, InvalidParameterException {
        // finalBytes may be null, in which case the buffer is 16 + pin.length bytes, e.g. 24 for
        // an 8-byte pin.
        if (pin == null) {
            throw new InvalidParameterException();
        }
        byte[] hash_concatenated = new byte[16 + pin.length + (finalBytes != null ? finalBytes.length : 0)];
        // data must hold at least 16 bytes. This copy is outside the try, so a shorter or null
        // array throws directly instead of becoming CtfPasswordIncorrectException.
        System.arraycopy(data, 0, hash_concatenated, 0, 16);
        System.arraycopy(pin, 0, hash_concatenated, 16, pin.length);
        if (finalBytes != null) {
            System.arraycopy(finalBytes, 0, hash_concatenated, pin.length + 16, finalBytes.length);
        }
        Hasher hashObj = new Hasher();
        try {
            return hashObj.hash(hash_concatenated);
        } catch (Exception e) {
            throw new CtfPasswordIncorrectException();
        } finally {
            try {
                SealedSecret.wipeAll(hash_concatenated);
            } catch (Exception e2) {
            }
        }
    }

    /**
     * Builds the password buffer as twBytes (if present), finalBytes, b, then data, and uses data
     * as the salt as well. For example, 8-byte twBytes, 4-byte finalBytes, 16-byte b and 16-byte
     * data give a 44-byte buffer.
     */
    static final byte[] decryptBlock(byte[] b, byte[] data, byte[] twBytes, byte[] finalBytes) throws DecryptFailException {
        byte[] buffer = null;
        try {
            try {
                DebugLog.getInstance();
                DebugLog.getInstance();
                int bufferSize;
                // finalBytes is read for its length in both branches, so a null finalBytes throws
                // here and is reported as DecryptFailException.
                if (twBytes != null) {
                    bufferSize = twBytes.length + finalBytes.length;
                } else {
                    bufferSize = finalBytes.length;
                }
                buffer = new byte[bufferSize + b.length + data.length];
                int bufferOffset = 0;
                if (twBytes != null) {
                    System.arraycopy(twBytes, 0, buffer, 0, twBytes.length);
                    bufferOffset += twBytes.length;
                }
                if (finalBytes != null) {
                    System.arraycopy(finalBytes, 0, buffer, bufferOffset, finalBytes.length);
                    bufferOffset += finalBytes.length;
                }
                DebugLog.getInstance();
                DebugLog.getInstance();
                System.arraycopy(b, 0, buffer, bufferOffset, b.length);
                System.arraycopy(data, 0, buffer, bufferOffset + b.length, data.length);
                DebugLog.getInstance();
                DebugLog.getInstance();
                KeyDeriver derivator = new KeyDeriver();
                return derivator.deriveKey(data, buffer);
            } catch (Exception e) {
                throw new DecryptFailException();
            }
        } finally {
            if (buffer != null) {
                try {
                    SealedSecret.wipeAll(buffer);
                } catch (Exception e2) {
                }
            }
        }
    }
}
