/*
 * Holds the settings for EnvelopedDataEncoder and checks at construction that there is at least
 * one recipient info and an encryption algorithm.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

public class EnvelopedParameters implements CMSParameters {
    /**
     * Stored and returned as the same array reference the caller passed in.
     */
    private final RecipientInfo[] recipientInfos;
    private final String encryptionAlgorithm;
    /**
     * Not range-checked here; the encoder rejects nonzero values below 40 and treats 0 as "use the
     * generated key's size".
     */
    private final int keySize;
    /**
     * May be null, in which case the encoder leaves its certificate and CRL collections null.
     */
    private final CertStore certStore;
    private final Attribute[] authAttributes;
    private final SecureRandom random;

    public EnvelopedParameters(RecipientInfo[] recipientInfos, String encryptionAlgorithm, int keySize, CertStore certStore, Attribute[] authAttributes, SecureRandom random) {
        this.validate(recipientInfos, encryptionAlgorithm);
        this.recipientInfos = recipientInfos;
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.keySize = keySize;
        this.certStore = certStore;
        this.authAttributes = authAttributes;
        this.random = random;
    }

    /**
     * The recipient info check runs first, so a call that has neither recipients nor an algorithm
     * gets the recipient info message.
     */
    private void validate(RecipientInfo[] recipientInfos, String encryptionAlgorithm) {
        if (recipientInfos != null && recipientInfos.length >= 1) {
            if (encryptionAlgorithm == null) {
                throw new IllegalArgumentException("Encryption algorithm is null.");
            }
        } else {
            throw new IllegalArgumentException("At least one recipient info expected.");
        }
    }

    public RecipientInfo[] getRecipientInfos() {
        return this.recipientInfos;
    }

    public String getEncryptionAlgorithm() {
        return this.encryptionAlgorithm;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public Attribute[] getAuthAttributes() {
        return this.authAttributes;
    }

    public SecureRandom getRandom() {
        return this.random;
    }

    public CertStore getCertStore() {
        return this.certStore;
    }
}
