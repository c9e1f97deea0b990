/*
 * Pairs one PublicKey with one PrivateKey; KeyBuilder.newKeyPair makes one.
 */
package com.rsa.crypto;

public interface KeyPair {
    PublicKey getPublic();

    PrivateKey getPrivate();
}
