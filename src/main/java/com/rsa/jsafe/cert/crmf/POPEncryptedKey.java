package com.rsa.jsafe.cert.crmf;

/**
 * Possession is proven by sending the private key encrypted in a DER EnvelopedData.
 */
public class POPEncryptedKey extends POPPrivateKeySpec {

    /**
     * The encoding is stored as given, neither copied nor parsed, and the getter returns that same
     * array.
     */
    private final byte[] encodedEnvelopedKey;

    public POPEncryptedKey(KeyType keyType, byte[] encodedEnvelopedKey) {
        super(keyType);
        this.encodedEnvelopedKey = encodedEnvelopedKey;
    }

    public byte[] getEncodedEnvelopedKey() {
        return encodedEnvelopedKey;
    }
}
