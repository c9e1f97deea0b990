/*
 * Contract for an algorithm policy: it hears algorithm-use notifications through MessageListener
 * and adds checks on key-generation parameters, key sizes, secret keys, DH domain parameters and
 * SHA-1 ids.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

import java.security.InvalidAlgorithmParameterException;

public interface AlgorithmPolicy extends MessageListener {
    SecurityContext getContext();
    /**
     * Implementations reject by throwing; returning normally means the parameters are accepted.
     */
    void checkKeyGenParams(AlgInputParams params) throws InvalidAlgorithmParameterException;
    void checkSigningKey(PrivateKey key);
    void checkPublicKeySize(PublicKey key);
    void checkSecretKey(SecretKey sk);
	void checkDhDomainParams(AlgInputParams algParams) throws InvalidAlgorithmParameterException;
	void checkPrivateKeySize(PrivateKey privateKey);
	void checkSha1(String string);
}
