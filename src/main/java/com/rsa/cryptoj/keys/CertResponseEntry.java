/*
 * Parses one CertResponse element of a CMP response and exposes it read-only. The constructor
 * reads the request ID, status info, certified key pair and response info, in that order. The
 * status must come first because parseCertificates demands key pair data exactly when the status
 * is ACCEPTED or GRANTED_WITH_MOD. The certificate is either parsed at once or kept as encrypted
 * ASN.1, and an encrypted private key is kept as is. Both are decrypted only on demand through
 * getCertificate(PrivateKey) and getPrivateKey, using the stored SecurityContext.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.CMPInvalidResponseException;
import com.rsa.jsafe.cert.cmp.CertResponse;
import com.rsa.jsafe.cert.cmp.StatusInfo;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CertResponseEntry implements CertResponse {

    /**
     * Raw ASN.1 kept when the certificate element is not tagged context 0; null when the
     * certificate was sent in plain form.
     */
    private Asn1Value encryptedCertificate;
    /**
     * Non-null only when the response held a private key alongside a plain certificate.
     */
    private Asn1Value encryptedPrivateKey;
    private boolean certificateEncrypted;
    /**
     * True only when the response carried key pair data.
     */
    private boolean accepted;
    private X509Certificate certificate;
    private final BigInteger requestId;
    private boolean published;
    /**
     * Null unless the publication info lists locations.
     */
    private List pubLocations;
    private final SecurityContext context;
    /**
     * Null when the response carried no response info.
     */
    private Map responseInfo;
    /**
     * Publication action codes: 1 means published and 0 means not published; any other value is
     * rejected in parseCertificates.
     */
    private static final int defaultFlag = 1;
    private static final int zeroValue = 0;
    private StatusInfo statusInfo;

    /**
     * Parses a single CertResponse entry.
     *
     * @param certKeyPairBundle the encoded CertResponse
     */
    CertResponseEntry(SecurityContext context, Asn1Value certKeyPairBundle) {

        this.context = context;
        // Element 0 must be an INTEGER; any other value fails the cast.
        requestId = ((Asn1Integer) certKeyPairBundle.elementAt(0)).getBigInteger();

        // Status goes first because parseCertificates reads statusInfo.
        parseStatusInfo(certKeyPairBundle.elementAt(1));
        parseCertificates(certKeyPairBundle.elementAt(2));
        parseResponseInfo(certKeyPairBundle.elementAt(3));
    }

    /**
     * An OCTET STRING is read as UTF-8 text, and any other value is used through its string form.
     * Either way the text is split into key/value pairs by decodeUtf8Pairs, and a failure at
     * either step becomes CMPInvalidResponseException; a null argument leaves responseInfo null.
     */
    private void parseResponseInfo(Asn1Value rawResponseInfo) {

        if (rawResponseInfo == null) {
            return;
        }

        String rspInf;

        if (rawResponseInfo.getTagValue() instanceof OctetStringType) {
            try {
                rspInf = Asn1Util.create(CharacterStringType.UTF8_STRING,
                        ((Asn1OctetString) rawResponseInfo).getBytes()).toString();
            } catch (Asn1Exception e) {
                throw new CMPInvalidResponseException("Invalid response info contained in CMP response.");
            }
        } else {
            rspInf = rawResponseInfo.toString();
        }

        try {
            responseInfo = CrmfCodec.decodeUtf8Pairs(rspInf);
        } catch (CertRequestException e) {
            throw new CMPInvalidResponseException("Invalid response info contained in CMP response.");
        }

    }

    /**
     * Key pair data must be present exactly when the status is ACCEPTED or GRANTED_WITH_MOD. For
     * example, ACCEPTED with no data throws, any other status with data throws, and any other
     * status with no data returns with accepted left false.
     */
    void parseCertificates(Asn1Value asn1Value) {

        if (asn1Value == null) {
            if (statusInfo.getStatus() == StatusInfo.Status.ACCEPTED
                    || statusInfo.getStatus() == StatusInfo.Status.GRANTED_WITH_MOD) {
                throw new CMPInvalidResponseException("Response contained invalid data: request was accepted but response did not contain certificate/key pair data.");
            }
            return;
        } else {
            if (statusInfo.getStatus() != StatusInfo.Status.ACCEPTED
                    && statusInfo.getStatus() != StatusInfo.Status.GRANTED_WITH_MOD) {
                throw new CMPInvalidResponseException("Response contained invalid data: request was rejected but response contained certificate/key pair data.");
            }
        }

        accepted = true;

        Asn1Value certOrEncrypted = asn1Value.elementAt(0);

        // Context tag 0 holds a plain certificate; anything else is kept as encrypted data
        if (certOrEncrypted.getTagValue().getTag() == Asn1Util.contextTag(0)) {
            try {
                certificate = CertificateParser.parseCached(context, CipherProvider.allowed, ((AnyValue) certOrEncrypted).toByteBuffer());
            } catch (CertificateException e) {
                throw new CMPInvalidResponseException("Response contained invalid certificate.", e);
            }
        } else {
            certificateEncrypted = true;
            encryptedCertificate = certOrEncrypted;
        }

        Asn1Value privKeyValue = asn1Value.elementAt(1);
        // A private key is allowed only with a plain certificate, because getPrivateKey reads the
        // key algorithm from that certificate's public key.
        if (privKeyValue != null) {
            encryptedPrivateKey = privKeyValue;
            if (certificateEncrypted) {
                throw new CMPInvalidResponseException("Unexpected PrivateKey in response.");
            }
        }

        Asn1Value pubInfo = asn1Value.elementAt(2);

        if (pubInfo == null) {
            return;
        }

        // The action must be 0 or 1; for example, 2 is rejected.
        int action = ((Asn1Integer) pubInfo.elementAt(0)).intValue();

        switch (action) {
        case zeroValue:
            published = false;
            break;
        case defaultFlag:
            published = true;
            break;
        default:
            throw new CMPInvalidResponseException("Invalid response data: publication info action invalid.");
        }

        Asn1Value pubLoc = pubInfo.elementAt(1);

        if (pubLoc == null) {
            return;
        }

        // Locations listed together with action 0 contradict "not published", so they are
        // rejected.
        if (action == zeroValue) {
            throw new CMPInvalidResponseException("Invalid CMP response: contained publication info but indicated no publication.");
        }

        List tmp = new ArrayList();

        for (int l = 0; l < pubLoc.size(); l++) {

            // Each location entry's second element is encoded and wrapped as a GeneralName.
            // Entries without one are skipped, so the list can be shorter than the sequence, or
            // even empty.
            Asn1Value locEle = pubLoc.elementAt(l).elementAt(1);
            if (locEle == null) {
                continue;
            }
            tmp.add(new GeneralName(Asn1Util.encode(locEle)));

        }

        this.pubLocations = Collections.unmodifiableList(tmp);

    }

    boolean isCertificateEncrypted() {
        return certificateEncrypted;
    }

    void parseStatusInfo(Asn1Value asn1Value) {
        statusInfo = CmpConverter.toStatusInfo(asn1Value);
    }

    boolean isAccepted() {
        return accepted;
    }

    boolean hasPrivateKey() {
        return encryptedPrivateKey != null;
    }

    /**
     * @return the certificate in this response: may return a null object if the certificate is encrypted
     */
    @Override
    public X509Certificate getCertificate() {
        return certificate;
    }

    @Override
    public X509Certificate getCertificate(PrivateKey pvtKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, CertificateException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // An encrypted certificate with no key is an error. With no key but a plain certificate,
        // that certificate is returned.
        if (pvtKey == null && certificate == null) {
            throw new IllegalArgumentException("Certificate was encrypted, a decryption key is required.");
        }

        // With a key but no encrypted certificate, the plain certificate is returned and the key
        // is ignored; only when both are present is anything decrypted.
        if (pvtKey == null || encryptedCertificate == null) {
            return certificate;
        }

        // NB! cannot destroy the key here: someone else owns it.
        return X500NameEncoder.decryptCertificate(context, pvtKey, encryptedCertificate);

    }

    /**
     * @return the decrypted private key contained in this response
     */
    @Override
    public PrivateKey getPrivateKey(PrivateKey decryptionKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {

        // Read once into a local so the null check and the decryption use the same value.
        final Asn1Value tmp = encryptedPrivateKey;

        if (tmp == null) {
            throw new IllegalArgumentException("private key was not contained in this response.");
        }

        if (decryptionKey == null) {
            throw new IllegalArgumentException("key required to decrypt " + "the private key value.");
        }
        // The certificate's public key algorithm names the private key's algorithm;
        // parseCertificates has already ensured the certificate was plain whenever a private key
        // exists.
        return X500NameEncoder.decryptPrivateKey(context, decryptionKey, tmp, certificate.getPublicKey().getAlgorithm());

    }

    @Override
    public List getPubLocations() {
        // Null when no publication locations were given.
        return pubLocations;
    }

    @Override
    public BigInteger getRequestID() {
        return requestId;
    }

    @Override
    public Map getResponseInfo() {
        return responseInfo;
    }

    @Override
    public StatusInfo getStatusInfo() {
        return statusInfo;
    }

    @Override
    public boolean isPublished() {
        return published;
    }

}
