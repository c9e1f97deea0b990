/*
 * Streams a CMS enveloped-data structure. The constructor reads the parameters and, if there is
 * one, the certificate store. openContentStream writes the header to derWriter in this order:
 * version, optional originator info, recipient infos that wrap the content key, content type and
 * content encryption algorithm. It then returns an EncryptingStream, whose output goes either to
 * contentOutput or, when that is null, into derWriter under context tag [0]. finish, reached
 * through EncoderCloser, appends the authenticated attributes, closes the outputs and wipes the
 * content key, so it belongs after openContentStream.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.EncoderWithCEK;
import com.rsa.jsafe.cms.PasswordRecipientInfo;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CRLSelector;
import java.util.Collection;

import javax.crypto.SecretKey;

public class EnvelopedDataEncoder extends EncoderWithCEK {
    private final RecipientInfo[] recipientInfos;
    private final String encryptionAlgorithm;
    private final int keySize;
    private final Attribute[] authAttributes;
    private final Collection certificates;
    private final Collection crls;
    private final SecureRandom random;
    /**
     * Set on the first openContentStream call together with contentType and shared by later calls.
     */
    private EncryptingStream contentStream;
    private ObjectIdentifier2 contentType;

    /**
     * A keySize of 0 is allowed, and openContentStream then uses the generated key's size; any
     * other value below 40 is rejected, so 32 throws and 40 passes. The store is read once: a null
     * selector and an empty X509CRLSelector both match every entry, and a read failure becomes an
     * IllegalArgumentException. Without a store both collections stay null, which selectVersion
     * checks.
     */
    public EnvelopedDataEncoder(OutputStream out, OutputStream output, EnvelopedParameters parameters, SecurityContext context) throws CMSException {
        super(out, output, context);
        this.keySize = parameters.getKeySize();
        if (this.keySize != 0 && this.keySize < 40) {
            throw new CMSException("The minimum key size is 40 bits");
        } else {
            this.recipientInfos = parameters.getRecipientInfos();
            this.encryptionAlgorithm = parameters.getEncryptionAlgorithm();
            this.authAttributes = parameters.getAuthAttributes();
            this.random = CmsUtil.orDefaultRandom(parameters.getRandom(), context);
            CertStore store = parameters.getCertStore();
            if (store != null) {
                try {
                    this.certificates = store.getCertificates(null);
                    this.crls = store.getCRLs(new X509CRLSelector());
                } catch (CertStoreException e) {
                    throw new IllegalArgumentException(MessageUtils.builder("Could not read certificate store: ").append(e.getMessage()).toString());
                }
            } else {
                this.certificates = null;
                this.crls = null;
            }

        }
    }

    /**
     * Returns null when there are no attributes; finish checks for that before calling.
     */
    private Asn1Value buildAuthAttributes(Attribute[] authAttributes) {
        return authAttributes == null ? null : Asn1Util.build("AuthAttributes", AttributeEncoder.toDerArray(authAttributes));
    }

    private Closeable newCloser() {
        return new EncoderCloser(this);
    }

    // Rejects a content key size that does not fit the key wrapping algorithm of the first
    // recipient info that names one.
    private void checkKeyLength(Asn1Value recipientInfos, int keylen) throws IOException {
        Asn1Value recipientInfos0 = recipientInfos;

        try {
            for(int i = 0; i < recipientInfos0.size(); ++i) {
                // Takes element 2, then element 1, of each recipient info; a null result moves on
                // to the next recipient info without checking it.
                Asn1Value recipientInfo = recipientInfos0.elementAt(i).elementAt(2).elementAt(1);
                if (recipientInfo != null) {
                    Asn1Value keyEncryptionAlgorithm = recipientInfo.withName("dataEncapsulationMechanism");
                    String oid = null;
                    if (keyEncryptionAlgorithm != null) {
                        Asn1Value algId = keyEncryptionAlgorithm.withName("algorithm");
                        oid = algId.toString();
                    }

                    if (oid != null) {
                        // Passes only when keylen equals the size of the wrap OID's family. With
                        // keylen 256 and a 128-bit wrap OID, all three conditions hold and the
                        // exception is thrown. A match at any level breaks out of the loop.
                        if (keylen != 128 || !ObjectIdentifier.KEY_WRAP_128.toString().equals(oid) && !ObjectIdentifier.KEY_WRAP_128_ALT.toString().equals(oid) && !ObjectIdentifier.KEY_WRAP_128_EXT.toString().equals(oid)) {
                            if (keylen != 192 || !ObjectIdentifier.KEY_WRAP_192.toString().equals(oid) && !ObjectIdentifier.KEY_WRAP_192_ALT.toString().equals(oid) && !ObjectIdentifier.KEY_WRAP_192_EXT.toString().equals(oid)) {
                                if (keylen != 256 || !ObjectIdentifier.KEY_WRAP_256.toString().equals(oid) && !ObjectIdentifier.KEY_WRAP_256_ALT.toString().equals(oid) && !ObjectIdentifier.KEY_WRAP_256_EXT.toString().equals(oid)) {
                                    throw new IOException("Invalid key length supplied for key wrapping algorithm " + oid);
                                }
                                break;
                            }
                            break;
                        }
                        break;
                    }
                }
            }

        } catch (Asn1Exception ignored) {
            // A recipient info that cannot be read ends the check.
        }
    }

    /**
     * Authenticated attributes go after all content, under context tag [1]. The finally block
     * wipes and drops the content key even when writing or closing fails.
     */
    final void finish() throws IOException {
        try {
            this.derWriter.reset();
            if (this.authAttributes != null) {
                Asn1Value authAttr = this.buildAuthAttributes(this.authAttributes);
                authAttr.withTag(Asn1Util.contextTag(1)).writeDer(this.derWriter);
            }

            this.derWriter.reset();
            this.derOutput.close();
            if (this.contentOutput != null) {
                this.contentOutput.close();
            }

        } finally {
            SensitiveDataWiper.clear(this.contentKey);
            this.contentKey = null;
        }
    }

    private Asn1Value buildContentInfo() {
        return AlgorithmTable.toAlgorithmIdentifier(this.contentStream.getAlgorithm(), this.contentStream.getParameters(), null);
    }

    /**
     * Any PasswordRecipientInfo gives version 3, whatever else is set. Otherwise version 2 needs
     * both authenticated attributes and a certificate store; for example, attributes without a
     * store give 0.
     */
    private Asn1Integer selectVersion() {
        RecipientInfo[] recipientInfos = this.recipientInfos;
        int recipientInfos0 = recipientInfos.length;

        for(int i = 0; i < recipientInfos0; ++i) {
            RecipientInfo recipientInfo = recipientInfos[i];
            if (recipientInfo instanceof PasswordRecipientInfo) {
                return new Asn1Integer(CmsVersion.V3.getValue());
            }
        }

        if ((this.certificates != null || this.crls != null) && this.authAttributes != null) {
            return new Asn1Integer(CmsVersion.V2.getValue());
        } else {
            return new Asn1Integer(CmsVersion.V0.getValue());
        }
    }

    @Override
    protected OutputStream openContentStream(ObjectIdentifier2 contentType) throws IOException {
        if (this.contentStream != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException(MessageUtils.builder("Content stream was already retrieved for contentType ").append(this.contentType.toString()).toString());
            } else {
                return this.contentStream;
            }
        } else {
            this.contentType = contentType;
            // The closer goes to the encrypting stream only when content has its own output;
            // otherwise the tag [0] wrapper below receives it, so exactly one of them holds it.
            Closeable file = this.contentOutput != null ? this.newCloser() : null;
            this.contentStream = new EncryptingStream(this.encryptionAlgorithm, this.keySize, file, this.random, this.context);
            this.derWriter.putLong(16, -1L);
            this.selectVersion().writeDer(this.derWriter);
            Asn1Value recipientInfos;
            if ((recipientInfos = AbstractCmsEnvelope.encodeOriginatorInfo(this.certificates, this.crls)) != null) {
                recipientInfos.withTag(Asn1Util.contextTag(0)).writeDer(this.derWriter);
            }

            SecretKey encryptionKeySpec = this.contentStream.getKey();
            // The encoded key is kept so that finish can wipe it, and its length feeds the key
            // length check below.
            this.contentKey = encryptionKeySpec.getEncoded();
            recipientInfos = AbstractCmsEnvelope.encodeRecipientInfos(this.recipientInfos, encryptionKeySpec, this.encryptionAlgorithm, this.keySize, this.random, this.context);
            // With keySize 0 the generated key decides: a 32-byte key gives 256 bits.
            this.checkKeyLength(recipientInfos, this.keySize != 0 ? this.keySize : this.contentKey.length * 8);
            recipientInfos.writeDer(this.derWriter);
            this.derWriter.putLong(16, -1L);
            contentType.writeDer(this.derWriter);
            this.buildContentInfo().writeDer(this.derWriter);
            OutputStream contentOutputStream = this.contentOutput;
            if (contentOutputStream == null) {
                // Plain data content is wrapped in an indefinite-length [0] element, and other
                // content types in a definite-length one; both write through derWriter.
                contentOutputStream = contentType.equals(CmsUtil.DATA_OID) ? new IndefiniteLengthStream(Asn1Util.contextTag(0), 4, this.derWriter, this.newCloser()) : new DefiniteLengthStream(Asn1Util.contextTag(0), 4, this.derWriter, this.newCloser());
            }

            // The target is set only after the whole header is in derWriter.
            this.contentStream.setOutputStream(contentOutputStream);
            return this.contentStream;
        }
    }

    @Override
    public ContentType getType() {
        return ContentType.ENVELOPED_DATA;
    }
}
