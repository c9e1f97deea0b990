/*
 * Holds and checks the settings for AuthEnvelopedEncoder. The constructor requires at least one
 * recipient and an algorithm of AES/GCM/NoPadding or AES/CCM/NoPadding, ignoring case, and rejects
 * anything else with IllegalArgumentException. A null algorithm fails with NullPointerException at
 * the equalsIgnoreCase call. The key size, attributes, store and random source are kept as given,
 * and the arrays are held by reference.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

public class AuthEnvelopedParameters implements CMSParameters {

    private final RecipientInfo[] recipients;
    private String algorithm;
    private final int keySize;
    private final Attribute[] unauthAttributes;
    private final Attribute[] authAttributes;
    private final CertStore certStore;
    private final SecureRandom random;

    public AuthEnvelopedParameters(RecipientInfo[] recipients,
        String algorithm,
        int keySize, CertStore certs, Attribute[] auth,
        Attribute[] unauth,
        SecureRandom random) {
            // Validation runs before any field is assigned, so a rejected call leaves no partly
            // built object.
            validate(recipients, algorithm);
            this.algorithm = algorithm;
            this.recipients = recipients;
            this.keySize = keySize;
            this.certStore = certs;
            this.authAttributes = auth;
            this.unauthAttributes = unauth;
            this.random = random;
    }

    private void validate(RecipientInfo[] recipients, String algorithm) {

        // A null or empty recipient array is rejected.
        if (recipients == null ||
                recipients.length < 1) {
             throw new IllegalArgumentException(
                 "At least one recipient info object expected.");
        }
        if (!algorithm.equalsIgnoreCase("AES/GCM/NoPadding") &&
                !algorithm.equalsIgnoreCase("AES/CCM/NoPadding")) {
            throw new IllegalArgumentException(MessageUtils.join("Encryption algo ",
                algorithm, " not supported."));
        }
    }

    public RecipientInfo[] getRecipients() {
        return recipients;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getKeySize() {
        return this.keySize;
    }

    public Attribute[] getUnauthAttributes() {
        return this.unauthAttributes;
    }

    public Attribute[] getAuthAttributes() {
        return this.authAttributes;
    }

    public CertStore getCertStore() {
        return this.certStore;
    }

    public SecureRandom getRandom() {
        return random;
    }
}
