/*
 * A DSA PublicKey exposing Y as a BigNum and its PQGParams.
 */
package com.rsa.crypto;

public interface DSAPublicKey extends PublicKey {
    BigNum getY();

    PQGParams getParams();
}
