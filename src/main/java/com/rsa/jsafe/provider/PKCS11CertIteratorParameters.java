package com.rsa.jsafe.provider;

/**
 * Selects certificates on a device by ID and label (null matches any).
 */
public class PKCS11CertIteratorParameters implements HardwareStore.CertIteratorParameters {

    private final byte[] id;
    private final String label;

    public PKCS11CertIteratorParameters(byte[] id, String label) {
        // The ID array is kept without copying. A null ID or label matches any.
        this.id = id;
        this.label = label;
    }

    public byte[] getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
