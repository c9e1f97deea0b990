/*
 * Writes a CMS AuthEnvelopedData structure using AES in GCM or CCM mode. openContentStream records
 * the content type and whether authenticated attributes are needed. For GCM it writes the header
 * at once and returns the encrypting stream. For CCM it returns a buffer, and closing that buffer
 * calls encodeBuffered, which writes the header and encrypts the buffered bytes. Closing the
 * encrypted output calls finishEncoding, which writes the [1] authAttrs, the MAC and the [2]
 * unprotected attributes, then closes the outputs.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;
import com.rsa.jsafe.cms.RecipientInfo;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.X509CRLSelector;
import java.util.Collection;

import javax.crypto.SecretKey;

public class AuthEnvelopedEncoder extends Encoder {

    private final RecipientInfo[] recipients;
    private final String algorithm;
    private final int keySize;
    private final Attribute[] unauthAttributes;
    private final Attribute[] authAttributes;
    private final Collection certificates;
    private final Collection crls;
    private final SecureRandom random;
    /**
     * Stays -1 for GCM; encodeBuffered sets it for CCM before the encryptor is built.
     */
    private int tagLength = -1;

    private byte[] mac;
    private boolean ccmMode = false;

    /**
     * Set in openContentStream; it decides whether a contentType attribute and the caller's auth
     * attributes are encoded and used as AAD.
     */
    private boolean hasAttributes;
    private CmsEncryptingOutputStream encryptor;
    private ObjectIdentifier2 contentType;
    /**
     * CCM only: it collects the plaintext until the caller closes it.
     */
    private CloseTrackingOutputStream deferredStream;
    private ByteArrayOutputStream buffered;

    public AuthEnvelopedEncoder(OutputStream out, OutputStream detachedOut, AuthEnvelopedParameters params,
        SecurityContext securityContext) throws CMSException {
        super(out, detachedOut, securityContext);
        this.recipients = params.getRecipients();
        this.algorithm = params.getAlgorithm();
        this.keySize = params.getKeySize();
        // Empty attribute arrays become null, so later checks need only test for null.
        this.unauthAttributes = nonEmptyOrNull(params.getUnauthAttributes());
        this.authAttributes = nonEmptyOrNull(params.getAuthAttributes());
        this.random = CmsUtil.orDefaultRandom(params.getRandom(), securityContext);
        // A null algorithm is rejected; any other name sets ccmMode only when it matches
        // AES/CCM/NoPadding ignoring case.
        if (algorithm != null) {
            if(algorithm.equalsIgnoreCase("AES/CCM/NoPadding")) {
                ccmMode = true;
            }
        } else {
            throw new CMSException(MessageUtils.builder("Unsupported Encrypt Algorithm: ").append(
                    algorithm).toString());
        }
        CertStore cs = params.getCertStore();
        if (cs != null) {
            try {
                // A null selector asks the CertStore for all certificates.
                this.certificates = cs.getCertificates(null);
                this.crls = cs.getCRLs(new X509CRLSelector());
            }
            catch (CertStoreException e) {
                // A store read failure surfaces as IllegalArgumentException rather than
                // CMSException.
                throw new IllegalArgumentException(
                    MessageUtils.builder("Could not read certificate store: ").append(e.getMessage()).toString());
            }
        } else {
            this.certificates = null;
            this.crls = null;
        }
    }

    private Attribute[] nonEmptyOrNull(Attribute[] attributes) {
        if (attributes == null || attributes.length == 0) {
            return null;
        }
        return attributes;
    }

    private Asn1Value buildAuthAttributes(Attribute[] attributes) {
        if (attributes == null) {
            return null;
        }
        return Asn1Util.create("AuthAttributes", AttributeEncoder.toDerArray(attributes));
    }

    private Closeable newCloser() {
        return new AuthEnvelopedEncoder$1(this);
    }

    @SuppressWarnings("unchecked")
    protected OutputStream createContentStream(ObjectIdentifier2 contentType) throws CMSException {
        // the authenticated attributes, tagged as SET OF, serve as additional authenticated data
        Asn1Value authContentTypeAttributes = buildContentTypeAttributes();
        // The AAD is the contents of the attributes retagged as SET (17), the same tagging
        // AuthAttributesParser applies on the decoding side. It is null when hasAttributes is
        // false.
        byte[] aad = (authContentTypeAttributes != null) ?
                Asn1Util.contentOf(authContentTypeAttributes.getFieldTag(
            17)) : null;

        // Only a detached output gets the closer on the encryptor itself; embedded output gets it
        // on the wrapping length stream instead.
        Closeable closer = (contentOutput != null) ? newCloser() : null;
        this.encryptor = new CmsEncryptingOutputStream(algorithm, keySize, aad, tagLength,
                closer, random, context);

        // CMS
        derWriter.putLong(16, -1L);
        // CMSVersion
        newVersion().writeDer(derWriter);
        // originatorInfo
        Asn1Value originatorInfo = AbstractCmsEnvelope.encodeOriginatorInfo(certificates, crls);
        if (originatorInfo != null) {
            originatorInfo.getFieldTag(Asn1Util.contextTag(0)).writeDer(derWriter);
        }
        // recipientInfos
        String cipherAlg = algorithm.substring(0, algorithm.indexOf("/"));
        // The key comes from the encryptor and is wrapped for each recipient.
        SecretKey key = encryptor.getKey();
        AbstractCmsEnvelope.encodeRecipientInfos(recipients, key, cipherAlg, keySize, random, context).writeDer(derWriter);
        // encryptedContentInfo
        // encryptedContentInfo - SEQ
        derWriter.putLong(16, -1L);
        // encryptedContentInfo - contentType
        contentType.writeDer(derWriter);
        // contentInfo alg ID
        buildMacAttributes().writeDer(this.derWriter);
        // contentInfos
        OutputStream nextStage;
        // Detached output receives the ciphertext directly. Embedded ciphertext is wrapped in [0],
        // with indefinite length for data and definite length for other content types.
        if (this.contentOutput != null) {
            nextStage = contentOutput;
        } else {
            if (contentType.equals(CmsUtil.DATA_OID)) {
                nextStage = new IndefiniteLengthStream(Asn1Util.contextTag(0), 4,
                        derWriter, newCloser());
            } else {
                nextStage = new DefiniteLengthStream(Asn1Util.contextTag(0),
                        4, derWriter, newCloser());
            }
        }
        // The output is wired last so that the ciphertext follows the header already written.
        encryptor.setOutput(nextStage);
        return encryptor;
    }

    private Asn1Value buildMacAttributes() {
        return AlgorithmTable.toAlgorithmIdentifier(encryptor.getAlgorithmInfo(),
                encryptor.getParameterSpec(), encryptor.getIv());
    }

    private Closeable createFinisher() {
        return new AuthEnvelopedEncoder$2(this);
    }

    private Asn1Integer newVersion() {
        return new Asn1Integer(CmsVersion.V0.getValue());
    }

    private Asn1Value buildContentTypeAttributes() {
        if (!hasAttributes) {
            return null;
        }

        // For example, two caller attributes give an array of three, with contentType first. Both
        // createContentStream and finishEncoding call this and get the same result, since the
        // fields are unchanged by then.
        Asn1Value[] values = new Asn1Value[(authAttributes != null) ? (authAttributes.length + 1) : 1];
        values[0] = AttributeEncoder.attributeOf(new ObjectIdentifier2("1.2.840.113549.1.9.3"), contentType);
        if (authAttributes != null) {
            Asn1Value[] elm = AttributeEncoder.toDerArray(authAttributes);
            System.arraycopy(elm, 0, values, 1, elm.length);
        }
        return Asn1Util.create("AuthAttributes", values);
    }

    /**
     * The MAC is taken from the encryptor's tag, so the encryptor must already have finished the
     * content.
     */
    final void finishEncoding() throws IOException {
        this.mac = encryptor.getTag();
        derWriter.reset();
        Asn1Value auth = buildContentTypeAttributes();
        if(auth != null) {
            auth.getFieldTag(Asn1Util.contextTag(
                1)).writeDer(derWriter);
        }
        // The MAC is written as an OCTET STRING (tag 4).
        derWriter.putBytes(4, mac, 0, mac.length);

        if (unauthAttributes != null) {
            buildAuthAttributes(unauthAttributes).getFieldTag(
                Asn1Util.contextTag(2)).writeDer(derWriter);
        }

        derWriter.reset();
        derOutput.close();
        // A detached output is closed only after the trailer has been written to derOutput.
        if (contentOutput != null) {
            contentOutput.close();
        }
    }

    @Override
    protected OutputStream openContentStream(ObjectIdentifier2 contentType) throws CMSException {
        // Once the encryptor exists, a repeat call must use the same content type and gets the
        // same stream.
        if (encryptor != null) {
            if (!contentType.equals(this.contentType)) {
                throw new CMSException(MessageUtils.builder(
                    "Content stream was already retrieved for contentType ").append(
                    this.contentType.toString()).toString());
            }
            return encryptor;
        }
        this.contentType = contentType;

        // Either as a separate parameter in the parameter object or added as an authattr
        if (!contentType.equals(CmsUtil.DATA_OID) || authAttributes != null) {
            hasAttributes = true;
        }
        // CCM works over a message whose length is known in advance, so the content is collected
        // first and encrypted when the buffer is closed.
        if (ccmMode) {
            Closeable finisher = createFinisher();
            this.deferredStream = new CloseTrackingOutputStream(finisher);
            return deferredStream;
        } else {
            return createContentStream(contentType);
        }
    }

    /**
     * This is called for CCM on close of the content stream
     *
     * @throws IOException
     */
    protected void encodeBuffered() throws IOException {
        // Must be set before createContentStream, which passes it to the encryptor.
        tagLength = deferredStream.getFinalSize();
        // The whole plaintext is held in memory until it is written through the encryptor.
        buffered = deferredStream.getBuffer();
        OutputStream content = null;
        try {
            content = createContentStream(contentType);
            buffered.writeTo(content);
            deferredStream.close();
            content.close();
            content = null;
        }
        finally {
            // Reached only on failure; the close error is dropped so the original exception
            // propagates.
            if (content != null) {
                try {
                    content.close();
                }
                catch (IOException e) {
                    // failures on close are ignored
                }
            }
        }
    }

    @Override
    public ContentType getType() {
        return ContentType.AUTH_ENVELOPED_DATA;
    }
}
