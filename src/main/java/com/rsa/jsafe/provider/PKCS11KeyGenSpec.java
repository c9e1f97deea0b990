/*
 * Holds what generating a key pair on a PKCS #11 token takes, with no checks or copies: the
 * session to open, a key size and a parameter spec, and separate attribute sets for the private
 * key and the public key. Each getter returns the stored reference. Because the session spec also
 * keeps its pass phrase array uncopied, a change a caller makes to that array after construction
 * shows up through this spec too.
 */
package com.rsa.jsafe.provider;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Generates a key pair on a PKCS #11 token: the session, the size or parameters and the attributes of each key.
 */
public class PKCS11KeyGenSpec implements AlgorithmParameterSpec {

    private final PKCS11SessionParameterSpec sessionSpec;
    private final int keySize;
    private final AlgorithmParameterSpec keySpec;
    private final PKCS11KeyAttributes privateKeyAttributes;
    private final PKCS11KeyAttributes publicKeyAttributes;

    public PKCS11KeyGenSpec(PKCS11SessionParameterSpec sessionSpec, int keySize, AlgorithmParameterSpec keySpec, PKCS11KeyAttributes privateKeyAttributes, PKCS11KeyAttributes publicKeyAttributes) {
        this.sessionSpec = sessionSpec;
        this.keySize = keySize;
        this.keySpec = keySpec;
        this.privateKeyAttributes = privateKeyAttributes;
        this.publicKeyAttributes = publicKeyAttributes;
    }

    public PKCS11SessionParameterSpec getSessionSpec() {
        return sessionSpec;
    }

    public int getKeySize() {
        return keySize;
    }

    public AlgorithmParameterSpec getKeySpec() {
        return keySpec;
    }

    public PKCS11KeyAttributes getPrivateKeyAttributes() {
        return privateKeyAttributes;
    }

    public PKCS11KeyAttributes getPublicKeyAttributes() {
        return publicKeyAttributes;
    }
}
