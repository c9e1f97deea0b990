package com.rsa.jsafe.cert.crmf;

/**
 * Possession is proven by sending the private key encrypted in an EncryptedValue.
 */
public class POPEncryptedKeyLegacy extends POPPrivateKeySpec {

    /**
     * EncryptedValue is the older CRMF form of an encrypted key; POPEncryptedKey carries the
     * EnvelopedData form.
     */
    private final EncryptedValue encryptedKey;

    public POPEncryptedKeyLegacy(KeyType keyType, EncryptedValue encryptedKey) {
        super(keyType);
        this.encryptedKey = encryptedKey;
    }

    public EncryptedValue getEncryptedKey() {
        return encryptedKey;
    }
}
