package com.rsa.securidlib.models;

/**
 * Public fields of a token that can be read without unsealing its secret.
 */
public interface ITokenMetadata {

    int getAlgorithm();

    /**
     * Birth and expiration dates are longs compared with the deviceTime given to isTokenAlive and
     * isTokenExpired.
     */
    long getBirthDate();

    String getDeviceBindingData();

    long getExpirationDate();

    int getInterval();

    long getLastTxTime();

    int getLength();

    int getMaxTxCount();

    int getMode();

    String getNickname();

    String getSerialNumber();

    int getTxCount();

    int getType();

    /** True if the token is born and not expired at the given time. */
    boolean isTokenAlive(long deviceTime);

    /** True if the given time is past the expiration date. */
    boolean isTokenExpired(long deviceTime);
}
