/*
 * Wraps a KeyBuilder so that each key or parameter object is first announced to the registered
 * listeners and then built by the delegate with the same arguments. Because announcement comes
 * first, a listener that throws stops the delegate from being called, and a failing delegate has
 * already produced an event. Events use four categories (parameters, private key, public key and
 * secret key), each with a short algorithm label. ObservedCryptoModule creates one of these per
 * module and adds an EventForwarder when a global listener exists.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.DHParams;
import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DHPublicKey;
import com.rsa.crypto.DSAParams;
import com.rsa.crypto.DSAPrivateKey;
import com.rsa.crypto.DSAPublicKey;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.KeyPair;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.crypto.SecretKey;

class LoggingKeyBuilder implements KeyBuilder {
    private final KeyBuilder delegate;
    /**
     * Holds the listeners attached through addListener; every announcement below goes through this
     * chain.
     */
    private final AlgorithmCheckerChain cache = new AlgorithmCheckerChain();

    LoggingKeyBuilder(final KeyBuilder delegate) {
        this.delegate = delegate;
    }

    /**
     * Listeners can only be added, never removed, and earlier creations are not replayed to a
     * listener added later.
     */
    public void addListener(final MessageListener listener) {
        this.cache.addChecker(listener);
    }

    public DHParams newDHParams(final byte[] prime, final byte[] base, final byte[] subPrime, final int maxExponentLength) {
        // Both DH parameter overloads report "DH", whether or not a seed and counter are supplied.
        this.cache.onParameters("DH");
        return this.delegate.newDHParams(prime, base, subPrime, maxExponentLength);
    }

    public DHParams newDHParams(final byte[] prime, final byte[] base, final byte[] subPrime, final byte[] seed, final byte[] counter, final int maxExponentLength) {
        this.cache.onParameters("DH");
        return this.delegate.newDHParams(prime, base, subPrime, seed, counter, maxExponentLength);
    }

    /**
     * DH and DSA keys take PQGParams, and their events carry only the family name, never a key
     * size.
     */
    public DHPrivateKey newDHPrivateKey(final byte[] privateValue, final PQGParams params) {
        this.cache.onPrivateKey("DH");
        return this.delegate.newDHPrivateKey(privateValue, params);
    }

    public DHPublicKey newDHPublicKey(final byte[] publicValue, final PQGParams params) {
        this.cache.onPublicKey("DH");
        return this.delegate.newDHPublicKey(publicValue, params);
    }

    public DSAParams newDSAParams(final byte[] prime, final byte[] subPrime, final byte[] base, final byte[] seed, final int counter, final String digest) {
        this.cache.onParameters("DSA");
        return this.delegate.newDSAParams(prime, subPrime, base, seed, counter, digest);
    }

    public DSAPrivateKey newDSAPrivateKey(final byte[] privateValue, final PQGParams params) {
        this.cache.onPrivateKey("DSA");
        return this.delegate.newDSAPrivateKey(privateValue, params);
    }

    public DSAPublicKey newDSAPublicKey(final byte[] publicValue, final PQGParams params) {
        this.cache.onPublicKey("DSA");
        return this.delegate.newDSAPublicKey(publicValue, params);
    }

    /**
     * All five EC parameter overloads report the same "EC" label, whether the curve is named or
     * given by field size, prime, polynomial or OID.
     */
    public ECParams newECParams(final int fieldSize, final int[] polynomial, final byte[] coefficientA, final byte[] coefficientB, final byte[] baseX, final byte[] baseY, final byte[] order, final int cofactor, final byte[] seed, final String curveName, final int encoding) {
        this.cache.onParameters("EC");
        return this.delegate.newECParams(fieldSize, polynomial, coefficientA, coefficientB, baseX, baseY, order, cofactor, seed, curveName, encoding);
    }

    public ECParams newECParams(final int fieldSize, final int[] polynomial, final byte[] coefficientA, final byte[] coefficientB, final byte[] baseX, final byte[] baseY, final byte[] order, final int cofactor, final byte[] seed, final String curveName, final int encoding, final byte[] oid, final String alias) {
        this.cache.onParameters("EC");
        return this.delegate.newECParams(fieldSize, polynomial, coefficientA, coefficientB, baseX, baseY, order, cofactor, seed, curveName, encoding, oid, alias);
    }

    public ECParams newECParams(final String curveName) {
        this.cache.onParameters("EC");
        return this.delegate.newECParams(curveName);
    }

    public ECParams newECParams(final byte[] prime, final byte[] coefficientA, final byte[] coefficientB, final byte[] baseX, final byte[] baseY, final byte[] order, final int cofactor, final byte[] seed, final String curveName, final int encoding) {
        this.cache.onParameters("EC");
        return this.delegate.newECParams(prime, coefficientA, coefficientB, baseX, baseY, order, cofactor, seed, curveName, encoding);
    }

    public ECParams newECParams(final byte[] prime, final byte[] coefficientA, final byte[] coefficientB, final byte[] baseX, final byte[] baseY, final byte[] order, final int cofactor, final byte[] seed, final String curveName, final int encoding, final byte[] oid, final String alias) {
        this.cache.onParameters("EC");
        return this.delegate.newECParams(prime, coefficientA, coefficientB, baseX, baseY, order, cofactor, seed, curveName, encoding, oid, alias);
    }

    public ECPrivateKey newECPrivateKey(final byte[] privateValue, final ECParams params) {
        this.cache.onPrivateKey("EC");
        return this.delegate.newECPrivateKey(privateValue, params);
    }

    public ECPublicKey newECPublicKey(final byte[] pointX, final byte[] pointY, final ECParams params) {
        this.cache.onPublicKey("EC");
        return this.delegate.newECPublicKey(pointX, pointY, params);
    }

    public KeyPair newKeyPair(final PublicKey publicKey, final PrivateKey privateKey) {
        // No event is sent for a key pair; only the individual keys are announced, when they are
        // built through this builder.
        return this.delegate.newKeyPair(publicKey, privateKey);
    }

    public PQGParams newPQGParams(final byte[] prime, final byte[] subPrime, final byte[] base) {
        // The PQG triple has its own "PQG" label, separate from the DH and DSA labels.
        this.cache.onParameters("PQG");
        return this.delegate.newPQGParams(prime, subPrime, base);
    }

    public PasswordKey newPasswordKey(final char[] password, final int offset, final int length) {
        // Password keys count as secret keys and are labelled "password". Offset and length pick
        // out the characters used and are passed on without checks here.
        this.cache.onSecretKey("password");
        return this.delegate.newPasswordKey(password, offset, length);
    }

    public RSAPrivateKey newRSAPrivateKey(final byte[] modulus, final byte[] privateExponent) {
        // Both RSA private key overloads report "RSA", whether only the modulus and exponent are
        // given or full CRT values with optional extra primes.
        this.cache.onPrivateKey("RSA");
        return this.delegate.newRSAPrivateKey(modulus, privateExponent);
    }

    public RSAPrivateKey newRSAPrivateKey(final byte[] modulus, final byte[] publicExponent, final byte[] privateExponent, final byte[] primeP, final byte[] primeQ, final byte[] exponentP, final byte[] exponentQ, final byte[] coefficient, final byte[][] otherPrimes) {
        this.cache.onPrivateKey("RSA");
        return this.delegate.newRSAPrivateKey(modulus, publicExponent, privateExponent, primeP, primeQ, exponentP, exponentQ, coefficient, otherPrimes);
    }

    public RSAPublicKey newRSAPublicKey(final byte[] modulus, final byte[] publicExponent) {
        this.cache.onPublicKey("RSA");
        return this.delegate.newRSAPublicKey(modulus, publicExponent);
    }

    public SecretKey newSecretKey(final byte[] keyData, final int offset, final int length) {
        // This overload has no algorithm, so the event carries an empty label; the four-argument
        // overload passes its alg through instead.
        this.cache.onSecretKey("");
        return this.delegate.newSecretKey(keyData, offset, length);
    }

    public SecretKey newSecretKey(final byte[] keyData, final int offset, final int length, final String alg) {
        this.cache.onSecretKey(alg);
        return this.delegate.newSecretKey(keyData, offset, length, alg);
    }

    public SecretKey recoverShamirSecretKey(final byte[] modulus, final byte[][] xValues, final byte[][] yValues, final String alg, final byte[] check) {
        // Announced as a secret key with an empty label before the delegate recovers it, so the
        // event is sent even if recovery then fails.
        this.cache.onSecretKey("");
        return this.delegate.recoverShamirSecretKey(modulus, xValues, yValues, alg, check);
    }
}
