package com.rsa.jsafe.log;

/**
 * Tells that a cryptographic object was created: on which device type, what kind of object and
 * for which algorithm.
 */
public class CryptoObjectEvent {

    private final String deviceType;
    private final String objectType;
    private final String algorithm;

    public CryptoObjectEvent(String deviceType, String objectType, String algorithm) {
        this.deviceType = deviceType;
        this.objectType = objectType;
        this.algorithm = algorithm;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public String getObjectType() {
        return objectType;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String toString() {
        // For example, objectType "Cipher", algorithm "AES" and deviceType "Java" give "Cipher AES
        // created on Java". A null field prints as "null".
        return objectType + " " + algorithm + " created on " + deviceType;
    }
}
