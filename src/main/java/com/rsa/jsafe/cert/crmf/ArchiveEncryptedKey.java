package com.rsa.jsafe.cert.crmf;

/**
 * Archives the private key sent encrypted in a DER EnvelopedData.
 */
public class ArchiveEncryptedKey extends ArchiveOptions {

    private final byte[] encodedEnvelopedKey;

    /**
     * The DER is neither parsed nor copied; the encoding is kept as given.
     */
    public ArchiveEncryptedKey(byte[] encodedEnvelopedKey) {
        this.encodedEnvelopedKey = encodedEnvelopedKey;
    }

    public byte[] getEncodedEnvelopedKey() {
        return encodedEnvelopedKey;
    }
}
