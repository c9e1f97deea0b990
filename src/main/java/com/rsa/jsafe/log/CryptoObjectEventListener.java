package com.rsa.jsafe.log;

/**
 * Receives an event for each cryptographic object created.
 */
public interface CryptoObjectEventListener {

    /**
     * Called once for each cryptographic object created.
     */
    void objectCreated(CryptoObjectEvent event);
}
