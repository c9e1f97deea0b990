package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.RecipientInfo;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * This class holds attributes which are used in all CMS Enveloped messages
 */
public abstract class AbstractCmsEnvelope extends AttributeEncoder implements SensitiveKey {


    static final String ORIGINATOR_INFO_LABEL = "OriginatorInfo";
    static final String AUTH_ATTRIBUTES_LABEL = "AuthAttributes";
    static final String AUTH_ATTRIBUTES_SET_LABEL = "AuthAttributes";
    static final String AUTH_ATTRIBUTES_ENTRY_LABEL = "AuthAttributes";
    static final String RECIPIENT_INFOS_LABEL = "CMSRecipientInfos";

    private static final String CERTIFICATE_SET_LABEL = "CertificateSet";
    private static final String REVOCATION_INFO_LABEL = "RevocationInfoChoices";
    private static final String ILLEGAL_RECIPIENT_VERSION_MESSAGE = "Unable to decode: Illegal RecipientInfo version ";

    protected X509Certificate[] certificates;
    protected X509CRL[] crls;
    protected RecipientInfo[] recipientInfos;
    private byte[] encodedData;
    private boolean encodedDataSet;
    private byte[] contentKey;

    /**
     * Encodes the OriginatorInfo field which contains information about the originator of the message. This field may
     * contain transported certificates and CRLs.
     * 
     * @param originatorCerts the certificates entry of the OriginatorInfo field.
     * @param originatorCrls the revocation collection of the OriginatorInfo field.
     * @return an ASN.1 value containing the encoded OriginatorInfo field, or null if both collections are null.
     * @throws CMSException thrown if there were encoding troubles with the collections of certificates or CRLs.
     */
    public static Asn1Value encodeOriginatorInfo(Collection originatorCerts, Collection originatorCrls) throws CMSException {
        Asn1Value originatorInfo = null;
        Asn1Value certificateChoices = null;
        Asn1Value revocationInfoChoices = null;
        // Returns null when neither collection is given; if only one is given, the other field is
        // left null.
        if (originatorCerts == null && originatorCrls == null) {
            return originatorInfo;
        }

        if (originatorCerts != null) {
            try {
                Asn1Value[] certs = new Asn1Value[originatorCerts.size()];
                int offset = 0;
                for (Iterator iter = originatorCerts.iterator(); iter.hasNext(); offset++) {
                    Certificate cert = (Certificate) iter.next();
                    // Certificates are stored as their own encodings under context tag 0, in the
                    // collection's iteration order.
                    certs[offset] = new AnyValue(cert.getEncoded());
                }
                certificateChoices = Asn1Util.createValue(CERTIFICATE_SET_LABEL, (certs))
                        .getFieldTag(Asn1Util.contextTag(0));
            } catch (CertificateEncodingException e) {
                throw new CMSException(e.getMessage());
            }
        }
        // Revocations
        if (originatorCrls != null) {
            try {
                Asn1Value[] revocations = new Asn1Value[originatorCrls.size()];

                int offset = 0;
                for (Iterator iter = originatorCrls.iterator(); iter.hasNext(); offset++) {
                    X509CRL crl = (X509CRL) (iter.next());
                    // CRLs are stored as their own encodings under context tag 1; each element
                    // must be an X509CRL.
                    revocations[offset] = new AnyValue(crl.getEncoded());
                }
                revocationInfoChoices = Asn1Util.createValue(REVOCATION_INFO_LABEL, 
                        ((revocations)))
                        .getFieldTag(Asn1Util.contextTag(1));
            } catch (CRLException e) {
                throw new CMSException(e.getMessage());
            }
        }
        originatorInfo = Asn1Util.createValue(ORIGINATOR_INFO_LABEL, new Object[]{certificateChoices, revocationInfoChoices});
        return originatorInfo;
    }

    /**
     * Encodes the recipient information fields of an EnvelopedData type.
     * 
     * @param recipientInfos the recipients which the CEK will be made available for
     * @param cek the secretKey used to encrypt the message
     * @param algorithm the encryption algorithm to use
     * @param versionBump passed on to each recipient information field
     * @param random a random number generator passed on to each recipient information field
     * @param ctx a management context used to create new resources for the recipient information fields
     * @return an ASN.1 encoded RecipientInfos field
     * @throws CMSException thrown if there were any errors when encrypting the CEK
     */
    public static Asn1Value encodeRecipientInfos(RecipientInfo[] recipientInfos, SecretKey cek,
                String algorithm, int versionBump, SecureRandom random, SecurityContext ctx) throws CMSException {
        
        // Every recipient must be a CmsRecipientInfoEncoder, since each one encrypts the CEK
        // itself.
        Asn1Value[] recInfos = new Asn1Value[recipientInfos.length];
        for (int i = 0; i < recipientInfos.length; i++) {
            CmsRecipientInfoEncoder kekri = (CmsRecipientInfoEncoder) recipientInfos[i];
            recInfos[i] = kekri.encodeRecipientInfo(cek, algorithm, versionBump, random, ctx);
        }
        return Asn1Util.createValue("CMSRecipientInfos", (recInfos));

    }

    /**
     * Stores a copy of the given encoded payload of this envelope.
     * 
     * @param envelopedData the content to store
     */
    public void setEncodedData(byte[] envelopedData) {
        // A copy is kept, so later changes to the caller's array do not affect the stored data.
        this.encodedData = ByteUtil.copy(envelopedData);
        this.encodedDataSet = true;
    }

    /**
     * Returns the recipients included in the message.
     * 
     * @return an array of RecipientInfo fields, one for each recipient.
     */
    public RecipientInfo[] getRecipientInfos() {
        return this.recipientInfos;
    }

    /**
     * Returns the certificates read from the certs field.
     * 
     * @return the certificates information in the structure.
     */
    public X509Certificate[] getCertificates() {
        return this.certificates;
    }

    /**
     * Returns the CRLs read from the crls field.
     * 
     * @return the CRL information in this envelope.
     */
    public X509CRL[] getCRLs() {
        return this.crls;
    }

    @Override
    public void clearSensitiveData() {
        // The stored encoded payload and the content key are wiped; certificates, CRLs and recipient infos are
        // kept.
        SensitiveDataWiper.clear(this.encodedData);
        SensitiveDataWiper.clear(this.contentKey);
    }

    /** Decrypts the content key held for the given recipient with the given key, and keeps it. */
    public void decryptContentKey(RecipientInfo recipient, KeyContainer key) throws CMSException {
        this.contentKey = recipient.decrypt(key);
    }

    public boolean isKeyDecrypted() {
        return this.contentKey != null;
    }

    public byte[] getContentKey() {
        return this.contentKey;
    }

    public boolean isEncodedDataSet() {
        return this.encodedDataSet;
    }

    public byte[] getEncodedData() {
        return this.encodedData;
    }


    /**
     * Reads the certificates and CRLs from the "certs" and "crls" fields of the given value.
     */
    public void parseCertsAndCrls(Asn1Value signedData) throws CMSException {
        try {
            Asn1Value certificatesValue = signedData.withName("certs");

            if (certificatesValue != null) {
                int length = certificatesValue.size();
                this.certificates = new X509Certificate[length];
                for (int i = 0; i < length; i++) {
                    Asn1Value certChoice = certificatesValue.elementAt(i);
                    int choice = Asn1Util.tagNumber(certChoice.getTagValue()
                            .getImplicitTag());
                    // Only choices whose tag falls outside 0 to 3 are parsed as certificates;
                    // tagged choices are rejected.
                    if (choice < 0 || choice > 3) {
                        byte[] x509 = ((AnyValue) certChoice).getEncoded();
                        this.certificates[i] = CertificateParser.parse(ByteBuffer
                                .wrap(x509));
                    } else {
                        throw new CMSException(
                                "Certificate is the only type of CertificateChoices supported. The ExtendedCertificate, "
                                        + "v1AttrCert, v2AttrCert or other certificate types are not supported.");
                    }
                }
            }
            Asn1Value crlsValue = signedData.withName("crls");

            if (crlsValue != null) {
                int length = crlsValue.size();
                this.crls = new X509CRL[length];
                for (int i = 0; i < length; i++) {
                    Asn1Value crlChoice = crlsValue.elementAt(i);
                    int crl = Asn1Util.tagNumber(crlChoice.getTagValue()
                            .getImplicitTag());
                    // A choice with tag 1 is the other revocation format and is refused; anything
                    // else is parsed as a CertificateList.
                    if (crl == 1) {
                        throw new CMSException(
                        "CertificateList is the only type of RevocationInfoChoice supported");
                    } else // CertificateList
                    {
                        byte[] x509 = Asn1Util.encode(crlChoice);
                        this.crls[i] = CrlFactory.create(ByteBuffer.wrap(x509));
                    }
                }
            }
        } catch (Asn1Exception e) {
            throw new CMSException("Invalid originatorInfo data.");
        } catch (CertificateException e) {
            throw new CMSException(e);
        } catch (CRLException e) {
            throw new CMSException(e);
        }

    }

    /**
     * Parses an ASN.1 value as recipient information fields. If parsing any particular field fails internally, the parse will
     * be continued for the other fields. If all fail, the last error will be thrown so that there is a
     * record of why the parse failed.  
     * 
     * @param input the ASN.1 encoded data
     * @param ctx the management context used to create the resources necessary for the recipient information fields
     * @throws CMSException
     */
    public void parseRecipientInfos(Asn1Value input, SecurityContext ctx) throws CMSException {
        // A recipient that fails to parse is skipped and the rest are still read; only if none
        // parses is the last error thrown.
        Vector vector = new Vector();
        int length = input.size();
        CMSException exp = null;
        boolean parsed = false;
        for (int i = 0; i < length; i++) {
            try {
                RecipientInfo info = null;
                Asn1Value ri = input.elementAt(i);
                // Get the version and the choice.
                int version = ((Asn1Integer) ri.withName("version")).getIntValue();
                int choice = Asn1Util.tagNumber(ri.getTagValue().getImplicitTag());
                // Tag 16 is a key transport recipient (version up to 2), 1 key agreement (up to
                // 3), 2 KEK (up to 4), and 3 password (version 0 only).
                if (choice == 16) {
                    if (version > 2) {
                        throw new CMSDecodeException(ILLEGAL_RECIPIENT_VERSION_MESSAGE
                                + version);
                    }
                    info = new KeyTransRecipientInfoImpl(ri, ctx);
                    vector.add(info);
                } else if (choice == 1) {
                    if (version > 3) {
                        throw new CMSDecodeException(ILLEGAL_RECIPIENT_VERSION_MESSAGE
                                + version);
                    }
                    KeyAgreeRecipientInfoSet ori = new KeyAgreeRecipientInfoSet(ri, ctx);
                    // One key agreement entry can yield several recipient infos, so all of them
                    // are added.
                    vector.addAll(ori.getRecipientInfos());
                } else if (choice == 2) {
                    if (version > 4) {
                        throw new CMSDecodeException(ILLEGAL_RECIPIENT_VERSION_MESSAGE
                                + version);
                    }
                    info = new KekRecipientInfoImpl(ri, ctx);
                    vector.add(info);
                } else if (choice == 3) {
                    if (version > 0) {
                        throw new CMSDecodeException(ILLEGAL_RECIPIENT_VERSION_MESSAGE
                                + version);
                    }
                    info = new PasswordRecipientInfoImpl(ri, ctx);
                    vector.add(info);
                } else {
                    throw new CMSFailureException(
                            "Unsupported key management algorithm");
                }
                parsed = true;
            } catch (CMSDecodeException e) {
                exp = e;
            } catch (KeyWrapException e) {
                exp = e;
            } catch (CMSFailureException e) {
                exp = e;
            }
        }
        // With no recipients at all, exp is still null here.
        if (!parsed) {
            throw exp;
        }
        this.recipientInfos = new RecipientInfo[vector.size()];
        this.recipientInfos = (RecipientInfo[]) vector.toArray(this.recipientInfos);

    }


}
