/*
 * Maps algorithm names to JSAFE key classes for EC, RSA, DSA and the two DH names, "DH" and
 * "X942DH". The wrap methods build a JSAFE key around an existing module key chosen by that key's
 * own algorithm, while the ForAlgorithm methods create an empty key for a named algorithm.
 * Matching is exact and case-sensitive, and unknown names throw InvalidKeyException from the wrap
 * methods and JSAFE_UnimplementedException from the others.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.jsafe.JSAFE_PrivateKey;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public class JsafeKeyFactory {

    private static final String UNSUPPORTED_ALG_MSG = "Algorithm not supported:";

    public static JSAFE_PrivateKey wrapPrivateKey(final PrivateKey key, final CryptoModule module) {
        // key.getAlg() is read for each comparison, and a null key throws NullPointerException at
        // this first call.
        if ("EC".equals(key.getAlg())) {
            return new EcPrivateKeyWrapper(module, key);
        } else if ("RSA".equals(key.getAlg())) {
            return new RSAPrivateKeyImpl(module, key);
        } else if ("DSA".equals(key.getAlg())) {
            return new DsaPrivateKeyWrapper(module, key);
        } else if ("DH".equals(key.getAlg()) || "X942DH".equals(key.getAlg())) {
            return new DhPrivateKeyImpl(module, key);
        } else {
            // Unlike the other three methods, this message is built without UNSUPPORTED_ALG_MSG.
            throw new InvalidKeyException("Invalid key " + key.getAlg());
        }
    }

    public static JSAFE_PublicKey wrapPublicKey(final PublicKey key, final CryptoModule module) {
        if ("EC".equals(key.getAlg())) {
            return new ECPublicKeyImpl(module, key);
        } else if ("RSA".equals(key.getAlg())) {
            return new RsaPublicKeyImpl(module, key);
        } else if ("DSA".equals(key.getAlg())) {
            return new DsaPublicKeyWrapper(module, key);
        } else if ("DH".equals(key.getAlg()) || "X942DH".equals(key.getAlg())) {
            return new DhPublicKeyWrapper(module, key);
        } else {
            throw new InvalidKeyException(UNSUPPORTED_ALG_MSG + key.getAlg());
        }
    }

    public static JSAFE_PublicKey publicKeyForAlgorithm(final String algorithm, final CryptoModule provider) throws JSAFE_UnimplementedException {
        if ("EC".equals(algorithm)) {
            return new ECPublicKeyImpl(provider, algorithm);
        } else if ("RSA".equals(algorithm)) {
            return new RsaPublicKeyImpl(provider, algorithm);
        } else if ("DSA".equals(algorithm)) {
            return new DsaPublicKeyWrapper(provider, algorithm);
        } else if ("DH".equals(algorithm) || "X942DH".equals(algorithm)) {
            // Both DH names create a wrapper named "DH", so an X942DH request is not passed on as
            // X942DH.
            return new DhPublicKeyWrapper(provider, "DH");
        } else {
            throw new JSAFE_UnimplementedException(UNSUPPORTED_ALG_MSG + algorithm);
        }
    }

    public static JSAFE_PrivateKey privateKeyForAlgorithm(final String algorithm, final CryptoModule provider) throws JSAFE_UnimplementedException {
        if ("EC".equals(algorithm)) {
            return new EcPrivateKeyWrapper(provider, algorithm);
        } else if ("RSA".equals(algorithm)) {
            return new RSAPrivateKeyImpl(provider, algorithm);
        } else if ("DSA".equals(algorithm)) {
            return new DsaPrivateKeyWrapper(provider, algorithm);
        } else if ("DH".equals(algorithm) || "X942DH".equals(algorithm)) {
            // As with the public key, the X942DH name is replaced by "DH" when the empty private
            // key is created.
            return new DhPrivateKeyImpl(provider, "DH");
        } else {
            throw new JSAFE_UnimplementedException(UNSUPPORTED_ALG_MSG + algorithm);
        }
    }

}
