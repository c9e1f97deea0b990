package com.rsa.jsafe.provider;

/**
 * Selects keys on a device by algorithm, ID and label (null matches any).
 */
public class PKCS11KeyIteratorParameters implements HardwareStore.KeyIteratorParameters {

    private final String alg;
    private final byte[] id;
    private final String label;

    /**
     * Any of the three may be null to match all; the ID array is not copied.
     */
    public PKCS11KeyIteratorParameters(String alg, byte[] id, String label) {
        this.alg = alg;
        this.id = id;
        this.label = label;
    }

    public String getAlg() {
        return alg;
    }

    public byte[] getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }
}
