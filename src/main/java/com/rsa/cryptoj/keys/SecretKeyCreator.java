/*
 * Chooses a secret key class from a slash-separated algorithm string. Examples: a first part
 * starting with "KDFTLS" gives a TLS KDF key, a single part such as "AES256" gives an AES key, and
 * three parts give a PBKDF2 key. Two parts, or four or more, raise JSAFE_UnimplementedException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_SecretKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class SecretKeyCreator {
    public static JSAFE_SecretKey createSecretKey(String algorithm, CryptoModule module)
                                                           throws JSAFE_InvalidParameterException,
                                                                  JSAFE_UnimplementedException {
        String[] algArray = ParamStrings.splitOnSlash(algorithm);
        // The KDFTLS test runs before the part-count check, so TLS names may have any number of
        // parts.
        if (algArray[0].startsWith("KDFTLS")) {
            return new TlsKdfSecretKey(algArray, module);
        }
        if (algArray.length != 1 && algArray.length != 3) {
            throw new JSAFE_UnimplementedException("Algorithm not supported: " + algorithm);
        }
        if (algArray.length == 1) {
            return new AesSecretKey(algArray[0], module);
        }
        return new Pbkdf2SecretKey(algArray, module);
    }
}
