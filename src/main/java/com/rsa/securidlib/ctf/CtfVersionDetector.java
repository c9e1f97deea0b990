/*
 * Classifies an input string and builds the matching parser. An 81-character string starting with
 * '2' is version 2, and a longer one whose decoded first byte is 3 is version 3. Anything else,
 * including shorter strings, raises InvalidCtfFormatException. createCtf hands the same token
 * info, crypto backend and visitor to whichever parser it picks.
 */
package com.rsa.securidlib.ctf;

import com.rsa.securidlib.ctf.exceptions.InvalidCtfFormatException;
import com.rsa.securidlib.exceptions.InvalidParameterException;
import com.rsa.securidlib.TokenInfo2;
import com.rsa.securidlib.crypto.engine.CryptoBackend;
import com.rsa.securidlib.tokenstorage.TokenVisitor;

public class CtfVersionDetector {
    private static final String CLASS_NAME = "com.rsa.securidlib.ctf.ww";

    public static int detectVersion(String ctfString) throws InvalidCtfFormatException {
        DebugLog.getInstance();
        int ctfVersion = 0;
        if (81 == ctfString.length()) {
            // Byte 50 is the ASCII character '2', read using the platform default charset.
            if (ctfString.getBytes()[0] != 50) {
                ctfVersion = 0;
            } else {
                ctfVersion = 2;
            }
        } else if (81 < ctfString.length()) {
            DebugLog.getInstance();
            // The whole string is URL-decoded and base64-decoded just to read its first byte;
            // decoding errors propagate as InvalidCtfFormatException.
            byte[] ctfBytes = CtfUtil.base64Decode(CtfUtil.urlDecode(ctfString));
            DebugLog.getInstance();
            DebugLog.getInstance();
            if (3 != ctfBytes[0]) {
                ctfVersion = 0;
            } else {
                ctfVersion = 3;
            }
        }
        if (ctfVersion == 0) {
            throw new InvalidCtfFormatException();
        }
        return ctfVersion;
    }

    public static BaseTokenParser createCtf(String ctfString, TokenInfo2 tokenSerialProvider, CryptoBackend cryptoProvider, TokenVisitor tokenRecord) throws InvalidCtfFormatException, InvalidParameterException {
        int ctfVersion = detectVersion(ctfString);
        if (ctfVersion == 1 || ctfVersion == 2) {
            return new LegacyTokenParser(tokenSerialProvider, cryptoProvider, tokenRecord);
        }
        if (ctfVersion != 3) {
            return null;
        }
        return new CtfTokenParser(tokenSerialProvider, cryptoProvider, tokenRecord);
    }
}
