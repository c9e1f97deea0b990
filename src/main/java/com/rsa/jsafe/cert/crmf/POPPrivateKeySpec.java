package com.rsa.jsafe.cert.crmf;

/**
 * Possession of an encipherment or key agreement private key is proven.
 */
public abstract class POPPrivateKeySpec extends ProofOfPossessionSpec {

    /** The use of the key. */
    public enum KeyType {
        ENCIPHERMENT, KEY_AGREEMENT
    }

    private final KeyType keyType;

    /**
     * Subclasses pass the key use here; it cannot change after construction.
     */
    protected POPPrivateKeySpec(KeyType keyType) {
        this.keyType = keyType;
    }

    public KeyType getKeyType() {
        return keyType;
    }
}
