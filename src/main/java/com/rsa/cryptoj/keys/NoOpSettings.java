/*
 * A policy that enforces nothing: every check method and every creation callback has an empty
 * body, so no key, parameter or algorithm is rejected or recorded. CryptoModuleFactory uses its
 * single shared instance for mode 1.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.SecretKey;

final class NoOpSettings implements AlgorithmPolicy {
    /**
     * Holds no state, so one instance serves every ObservedCryptoModule built for mode 1.
     */
    final static AlgorithmPolicy INSTANCE = new NoOpSettings();

    @Override
    public SecurityContext getContext() {
        // Creates a new context for mode 1 and role 11 on each call. getSecurityContext returns
        // it, so toDevice on such a module fetches mode 1 modules.
        return SecurityContext.create(1, 11);
    }

    @Override
    public void checkKeyGenParams(AlgInputParams params) {}

    @Override
    public void checkSigningKey(PrivateKey key) {}

    @Override
    public void checkPublicKeySize(PublicKey key) {}

    @Override
    public void checkSecretKey(SecretKey key) {}

    @Override
    public void onMac(String alg) {}

    @Override
    public void checkDhDomainParams(AlgInputParams params) {}

    @Override
    public void checkPrivateKeySize(PrivateKey key) {}

    @Override
    public void onMessageDigest(String alg) {}

    @Override
    public void onSymmetricCipher(String alg) {}

    @Override
    public void onAsymmetricCipher(String alg) {}

    @Override
    public void onKeyWrapCipher(String alg) {}

    @Override
    public void onKeyConfirmation(String alg) {}

    @Override
    public void onSignature(String alg) {}

    @Override
    public void onKdf(String alg) {}

    @Override
    public void onKeyPairGenerator(String alg) {}

    @Override
    public void onKeyGenerator(String alg) {}

    @Override
    public void onSecureRandom(String alg) {}

    @Override
    public void onKeyAgreement(String alg) {}

    @Override
    public void onParamGenerator(String alg) {}

    @Override
    public void onPublicKey(String alg) {}

    @Override
    public void onPrivateKey(String alg) {}

    @Override
    public void onSecretKey(String alg) {}

    @Override
    public void onParameters(String alg) {}

    @Override
    public void checkSha1(String alg) {}
}
