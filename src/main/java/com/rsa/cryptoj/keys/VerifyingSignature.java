/*
 * Wraps an RSA Signature so that each signature it produces is checked before being returned,
 * using a verifier built from the signing key's public half. Initialising for signing prepares
 * that verifier, and updates feed the same data to both objects. sign throws if verification fails
 * or raises an error. Initialising for verification discards the verifier, so verify calls reach
 * the delegate alone.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SignatureException;

class VerifyingSignature implements Signature {
    private final String algorithm;
    private final KeyBuilder keyBuilder;

    private Signature delegate;
    /**
     * Null before initSign, after initVerify or clearSensitiveData, and whenever the key lacks CRT
     * info or a public exponent.
     */
    private Signature verifier;

    private static final String FAILURE_MESSAGE = "RSA private key operation failed";

    VerifyingSignature(final Signature sig, final String alg, final KeyBuilder kb) {
        this.delegate = sig;
        this.algorithm = alg;
        this.keyBuilder = kb;
    }

    private PublicKey toPublicKey(final RSAPrivateKey key) {
        // The public key is rebuilt from the private key's modulus and public exponent, which is
        // why only keys that carry E can be checked.
        byte[] n = key.getN().toOctetString();
        byte[] e = key.getE().toOctetString();
        return keyBuilder.newRSAPublicKey(n, e);
    }

    private void clearVerifier() {
        SensitiveDataWiper.clearSensitive(this.verifier);
        this.verifier = null;
    }

    private void prepareVerifier(final PrivateKey pk) {
        prepareVerifierWithParams(pk, null);
    }

    private void prepareVerifierWithParams(final PrivateKey pk, final AlgorithmParams params) {
        // Clears the old verifier first, so a key without CRT info or E leaves none behind from an
        // earlier initSign.
        clearVerifier();
        // The cast assumes an RSA private key; ObservedCryptoModule creates this wrapper only for
        // RSA algorithm names.
        RSAPrivateKey key = (RSAPrivateKey) pk;
        if (key.hasCRTInfo() && key.getE() != null) {
            PublicKey publicKey = toPublicKey(key);
            // The verifier comes from the delegate's own module with the same algorithm, and it
            // receives the same params as the signer.
            verifier = delegate.getCryptoModule().newSignature(this.algorithm);
            if (params != null) {
                verifier.initVerify(publicKey, params);
            } else {
                verifier.initVerify(publicKey);
            }
        }
    }

    @Override
    public void clearSensitiveData() {
        this.delegate.clearSensitiveData();
        clearVerifier();
    }

    @Override
    public Object clone() {
        VerifyingSignature obj;
        try {
            // super.clone copies every field shallowly. delegate and verifier are then reassigned
            // from ByteUtil.copyOf, while algorithm and keyBuilder stay shared.
            obj = (VerifyingSignature) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
        obj.delegate = (Signature) ByteUtil.copyOf(this.delegate);
        obj.verifier = (Signature) ByteUtil.copyOf(this.verifier);
        return obj;
    }

    @Override
    public String getAlg() {
        return this.delegate.getAlg();
    }

    @Override
    public CryptoModule getCryptoModule() {
        return this.delegate.getCryptoModule();
    }

    @Override
    public int getSignatureSize() {
        return this.delegate.getSignatureSize();
    }

    @Override
    public void initSign(final PrivateKey key) {
        this.delegate.initSign(key);
        prepareVerifier(key);
    }

    @Override
    public void initSign(final PrivateKey key, final AlgorithmParams params) {
        this.delegate.initSign(key, params);
        prepareVerifierWithParams(key, params);
    }

    @Override
    public void initSign(final PrivateKey key, final AlgorithmParams params, final SecureRandom random) {
        this.delegate.initSign(key, params, random);
        prepareVerifierWithParams(key, params);
    }

    @Override
    public void initSign(final PrivateKey key, final SecureRandom random) {
        this.delegate.initSign(key, random);
        prepareVerifier(key);
    }

    @Override
    public void initVerify(final PublicKey key) {
        this.delegate.initVerify(key);
        clearVerifier();
    }

    @Override
    public void initVerify(final PublicKey key, final AlgorithmParams params) {
        this.delegate.initVerify(key, params);
        clearVerifier();
    }

    @Override
    public void reInit(final AlgorithmParams params) {
        this.delegate.reInit(params);
        if (this.verifier != null) {
            this.verifier.reInit(params);
        }
    }

    @Override
    public int sign(final byte[] out, final int offset) {
        final byte[] sig = sign();
        // The signature is fully made and checked first. out must hold sig.length bytes from
        // offset, for example 256 bytes for a 2048-bit key.
        System.arraycopy(sig, 0, out, offset, sig.length);
        return sig.length;
    }

    @Override
    public byte[] sign() {
        final byte[] sig = this.delegate.sign();
        // With a verifier present, any exception from verify counts as a failure. The caller then
        // sees one SignatureException, and the signature is not returned.
        if (this.verifier != null) {
            boolean valid = false;
            try {
                valid = this.verifier.verify(sig);
            } catch (Throwable ignored) {
            }
            if (!valid) {
                throw new SignatureException(FAILURE_MESSAGE);
            }
        }
        return sig;
    }

    @Override
    public void update(final byte[] data) {
        this.delegate.update(data);
        // The verifier must receive exactly the bytes the signer receives, in the same order, or
        // the check in sign fails.
        if (this.verifier != null) {
            this.verifier.update(data);
        }
    }

    @Override
    public void update(final byte[] data, final int offset, final int length) {
        this.delegate.update(data, offset, length);
        if (this.verifier != null) {
            this.verifier.update(data, offset, length);
        }
    }

    @Override
    public boolean verify(final byte[] signature) {
        // Verification uses only the delegate; the verifier is used only by sign.
        return this.delegate.verify(signature);
    }

    @Override
    public boolean verify(final byte[] signature, final int offset, final int length) {
        return this.delegate.verify(signature, offset, length);
    }
}
