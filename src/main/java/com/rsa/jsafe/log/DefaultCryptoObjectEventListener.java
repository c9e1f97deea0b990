package com.rsa.jsafe.log;

/**
 * The listener used when none is configured: it records nothing.
 */
public class DefaultCryptoObjectEventListener implements CryptoObjectEventListener {

    public DefaultCryptoObjectEventListener() {
    }

    /**
     * The body is empty, so every event is dropped, null included.
     */
    public void objectCreated(CryptoObjectEvent event) {
    }
}
