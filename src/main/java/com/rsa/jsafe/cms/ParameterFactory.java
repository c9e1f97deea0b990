package com.rsa.jsafe.cms;

import com.rsa.cryptoj.keys.EnvelopedParameters;
import com.rsa.jsafe.cert.Attribute;
import java.security.SecureRandom;
import java.security.cert.CertStore;

/**
 * Builds the parameters of the CMS encoders.
 */
public final class ParameterFactory {

    private ParameterFactory() {
    }

    /** Returns the parameters of an EnvelopedData encoder. */
    public static CMSParameters newEnvelopedDataParameters(RecipientInfo[] recipientInfos, String encryptionAlgorithm,
            int keySize, CertStore certStore, Attribute[] authAttributes, SecureRandom random) {
        // Arguments are passed through unchanged and in this order. The result is typed
        // CMSParameters.
        return new EnvelopedParameters(recipientInfos, encryptionAlgorithm, keySize, certStore, authAttributes, random);
    }
}
