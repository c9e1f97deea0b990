package com.rsa.crypto;

public interface ECParams extends DomainParams {
    /** Field type of a prime field; any other value is a binary field. */
    int PRIME_FIELD = 0;

    String getCurveName();

    int getFieldType();

    int getFieldSize();

    BigNum getFieldPrime();

    int[] getFieldMidTerms();

    BigNum getA();

    BigNum getB();

    ECPoint getBase();

    BigNum getOrder();

    int getCofactor();

    byte[] getSeed();

    String getDigest();

    byte[] getBaseSeed();

    String getBaseDigest();
}
