package com.rsa.jsafe.cert.crmf;

/**
 * Archives the private key sent encrypted in an EncryptedValue.
 */
public class ArchiveEncryptedKeyLegacy extends ArchiveOptions {

    private final EncryptedValue encryptedValue;

    /**
     * The older EncryptedValue form; ArchiveEncryptedKey takes the EnvelopedData form.
     */
    public ArchiveEncryptedKeyLegacy(EncryptedValue encryptedValue) {
        this.encryptedValue = encryptedValue;
    }

    public EncryptedValue getEncryptedValue() {
        return encryptedValue;
    }
}
