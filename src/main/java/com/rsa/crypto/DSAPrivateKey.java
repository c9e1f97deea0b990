/*
 * A DSA PrivateKey exposing X as a BigNum and its PQGParams.
 */
package com.rsa.crypto;

public interface DSAPrivateKey extends PrivateKey {
    BigNum getX();

    PQGParams getParams();
}
