/*
 * A PublicKey exposing the value Y and its PQG parameters.
 */
package com.rsa.crypto;

public interface DHPublicKey extends PublicKey {
    BigNum getY();

    PQGParams getParams();
}
