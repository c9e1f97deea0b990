/*
 * Builds the body of a CMP certificate confirmation request. initialize records which response
 * type is being confirmed and then hands off to the base class. readRequestBody turns each
 * CertStatus of the request (zero, one or two) into an ASN.1 CMPCertStatus holding a digest of the
 * certificate, the request ID and the converted status info. buildBody wraps those values under
 * context tag 24. The confirmed response type recorded in initialize is what allowsSignature
 * reads.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.cmp.CMPException;
import com.rsa.jsafe.cert.cmp.CMPInvalidRequestException;
import com.rsa.jsafe.cert.cmp.CMPMessage;
import com.rsa.jsafe.cert.cmp.CMPRequestMessage;
import com.rsa.jsafe.cert.cmp.CMPResponseMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessage;
import com.rsa.jsafe.cert.cmp.CertConfirmationMessageImpl;
import com.rsa.jsafe.cert.cmp.CertStatus;
import com.rsa.jsafe.cert.cmp.MessageProtection;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class CertConfirmBuilder extends CmpMessageBase {
    /**
     * CMPCertStatus values built by readRequestBody, at most two, and read by buildBody; null
     * until readRequestBody has run.
     */
    private List confirmedCertStatuses;

    /**
     * Set in initialize and read by allowsSignature.
     */
    private CMPMessage.Type messageTypeToConfirm;

    /**
     * Converts one CertStatus to ASN.1; a failure while hashing the certificate becomes a
     * CMPException without the original cause.
     */
    private Asn1Value toCertStatusValue(CertStatus certStatus) {
        byte[] certHash;

        // Hash the certificate
        try {
            certHash = certificateHash(certStatus.getCert());
        } catch (GeneralSecurityException e) {
            throw new CMPException("Error creating certificate hash.");
        }

        return Asn1Util.create("CMPCertStatus", new Object[] {
                certHash,
                certStatus.getRequestID(),
                CmpConverter.toAsn1StatusInfo(certStatus.getStatusInfo())
        });
    }

    /**
     * The digest algorithm is the one named by the certificate's signature algorithm display name,
     * and the hash covers the certificate's full DER encoding.
     */
    private byte[] certificateHash(X509Certificate cert)
      throws NoSuchAlgorithmException, CertificateException {
        DigestEngine digest;
        X509CertImpl impl;

        if (cert instanceof X509CertImpl) {
            impl = (X509CertImpl) cert;
        } else {
            // Certificates of other classes are re-parsed from their DER encoding so that the
            // signature algorithm name can be read.
            impl = CertificateParser.parseCached(config,
                    CipherProvider.allowed, ByteBuffer.wrap(cert.getEncoded()));
        }

        String derAlg = impl.getSigAlgDisplayName();

        digest = ServiceFactory.createMessageDigest(derAlg, config, CipherProvider.allowed);

        // Digest the encoded certificate
        byte[] input = cert.getEncoded();
        digest.engineUpdate(input, 0, input.length);

        return digest.engineDigest();
    }

    @Override
    void readRequestBody(CMPRequestMessage requestMessage) {
        CertConfirmationMessage certConfirmationMessage =
                (CertConfirmationMessage) requestMessage;

        // Convert each CertStatus into its ASN.1 form and add it to the list
        confirmedCertStatuses = new ArrayList();
        List certStatuses = certConfirmationMessage.getCertStatuses();
        int size = certStatuses.size();
        // More than two statuses are rejected; zero leaves an empty list, so the body becomes an
        // empty CertConfirmContent.
        if (size > 2) {
            throw new CMPInvalidRequestException(
                    "Invalid number of CertStatus objects for CertConfirmation message.");
        }

        if (size == 0)
            return;

        confirmedCertStatuses.add(toCertStatusValue((CertStatus) certStatuses.get(0)));

        if (size == 2)
            confirmedCertStatuses.add(toCertStatusValue((CertStatus) certStatuses.get(1)));
    }

    // Need to override to:
    // 1> determine the MessageTypeToConfirm() for our CertConfirmationMessage impl
    // 2> call the super class initialize
    @Override
    public void initialize(CMPRequestMessage requestMessage,
            MessageProtection protector, SecureRandom entropySource) {
        // Only the implementation class carries the confirmed type; any other
        // CertConfirmationMessage is treated as confirming a certification response.
        if (requestMessage instanceof CertConfirmationMessageImpl) {
            CertConfirmationMessageImpl certConfirmationMessage =
                    (CertConfirmationMessageImpl) requestMessage;
            messageTypeToConfirm = certConfirmationMessage.getMessageTypeToConfirm();
        } else {
            messageTypeToConfirm = CMPMessage.Type.CERTIFICATION_RESPONSE;
        }

        super.initialize(requestMessage, protector, entropySource);
    }

    @Override
    void verifyResponseBody(CMPResponseMessage responseMessage) {
        // No op
    }

    @Override
    Asn1Value buildBody() {
        return Asn1Util.create("CertConfirmContent", confirmedCertStatuses).withTag(
                Asn1Util.contextTag(24));
    }

    @Override
    boolean allowsMac() {
        return true;
    }

    @Override
    boolean allowsSignature() {
        // Signature protection is refused only when confirming an initialization response,
        // matching InitResponseBody, which allows MAC protection only.
        return (messageTypeToConfirm !=
                                     CMPMessage.Type.INITIALIZATION_RESPONSE);
    }

    @Override
    int getMessageType() {
        return 19;
    }
}
