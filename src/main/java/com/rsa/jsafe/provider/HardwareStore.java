package com.rsa.jsafe.provider;

/**
 * Certificates and keys stored on a hardware device.
 */
public class HardwareStore {

    /**
     * No instances are made; the class only groups the iterator parameter interfaces.
     */
    private HardwareStore() {
    }

    /** Selects the certificates a certificate iterator walks. */
    public interface CertIteratorParameters {
    }

    /** Selects the keys a key iterator walks. */
    public interface KeyIteratorParameters {
    }
}
