package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSParameters;
import com.rsa.jsafe.cms.SignerInfo;

import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.util.ArrayList;
import java.util.List;

/**
 * Instances of this class wrap the input for creating a {@code SignedData} message by an
 * {@link SignedDataEncoder}.
 * <p/>
 * An instance is constructed using an array of {@link SignerInfo} objects, a
 * {@link CertStore} whose certificates and CRLs are added to the message, and the
 * {@link java.security.SecureRandom} that is going to be used by the {@link SignedDataEncoder}.
 */

public final class SignedDataParameters implements CMSParameters {

    /**
     * Each element is cast on entry, so any SignerInfo that is not a SigningSignerInfo fails here
     * with ClassCastException.
     */
    private final List signerInfoList = new ArrayList();
    private final CertStore certStore;
    private final SecureRandom random;

    /**
     * Constructor.
     *
     * @param pSignedDataArray - the array of {@link SignerInfo} objects.
     * @param pCertStore       - a CertStore whose certificates and CRLs are added to the message.
     * @param pRandom          - SecureRandom that is going to be used by the {@link SignedDataEncoder}.
     * @throws IllegalArgumentException if the array is null.
     */

    public SignedDataParameters(final SignerInfo[] pSignedDataArray, final CertStore pCertStore,
                                final SecureRandom pRandom) {
        validateSignerInfos(pSignedDataArray);
        for (int i = 0, n = pSignedDataArray.length; i < n; i++) {
            signerInfoList.add((SigningSignerInfo) pSignedDataArray[i]);
        }

        certStore = pCertStore;
        random = pRandom;
    }

    /**
     * Only a null array is rejected. Null elements are not checked here.
     */
    private void validateSignerInfos(final SignerInfo[] pSignerInfos) {
        if (pSignerInfos == null) {
            throw new IllegalArgumentException(
                    "SignerInfo array cannot be null.");
        }
    }

    /**
     * For package use only.
     */

    List getSignerInfos() {
        return signerInfoList;
    }

    /**
     * For package use only.
     */

    CertStore getCertStore() {
        return certStore;
    }

    /**
     * For package use only.
     */

    SecureRandom getRandom() {
        return random;
    }
}
