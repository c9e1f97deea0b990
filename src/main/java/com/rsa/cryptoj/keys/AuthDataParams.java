package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.RecipientInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;

/**
 * Parameters for CMS AuthenticatedData objects
 *
 */
public class AuthDataParams implements CMSParameters {
    private final RecipientInfo[] recipients;
    private final String macAlgorithm;
    private final int keySizeBits;
    private final CertStore certStore;
    private final Attribute[] authAttributes;
    private final Attribute[] unauthAttributes;
    private final SecureRandom random;

    /**
     * @param recipients  Recipients for delivering the MAC key
     * @param macAlgorithm MAC algorithm name
     * @param keySizeBits MAC key size in bits, or 0 for the default size
     * @param certStore CertStore with certificates and CRLs for the originator info. May be null.
     * @param authAttributes additional attributes to include as authenticated attributes
     * @param unauthAttributes additional attributes to include as unauthenticated attributes
     * @param random source of randomness for the MAC key
     *
     * @throws IllegalArgumentException if there are no recipients or the MAC algorithm was not specified.
     *
     */
    public AuthDataParams(final RecipientInfo[]     recipients,
            final String          macAlgorithm,
            final int             keySizeBits,
            final CertStore       certStore,
            final Attribute[]     authAttributes,
            final Attribute[]     unauthAttributes,
            SecureRandom random) {
        validateParams(recipients, macAlgorithm);

        this.recipients = recipients;
        this.macAlgorithm = macAlgorithm;
        // keySizeBits is not checked here; 0 means the encoder's default.
        this.keySizeBits = keySizeBits;
        this.certStore = certStore;
        // Attribute arrays are stored as given; the encoder treats an empty array the same as
        // null.
        this.authAttributes = authAttributes;
        this.unauthAttributes = unauthAttributes;
        this.random = random;
    }
    /**
     * Check arguments for validity
     * @param recipients recipients for this message
     * @param macAlgorithm MAC algorithm name
     */
    private void validateParams(RecipientInfo[] recipients, String macAlgorithm) {
        // A MAC key must go to someone, so at least one recipient is required.
        if (recipients == null || recipients.length < 1) {
            throw new IllegalArgumentException("At least one recipient info object expected.");
        }
        if (macAlgorithm == null) {
            throw new IllegalArgumentException("MAC algorithm cannot be null.");
        }
    }

    public RecipientInfo[] getRecipients() {
        return recipients;
    }

    public String getMacAlgorithm() {
        return macAlgorithm;
    }

    public int getKeySizeBits() {
        return keySizeBits;
    }

    public Attribute[] getUnauthAttributes() {
        return unauthAttributes;
    }

    public Attribute[] getAuthAttributes() {
        return authAttributes;
    }

    public CertStore getCertStore() {
        return certStore;
    }

    public SecureRandom getRandom() {
        return random;
    }
}
