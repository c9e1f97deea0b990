/*
 * Writes a CMS AuthenticatedData structure as a stream. The constructor only captures the
 * parameters. openContentStream generates a random MAC key, writes the header up to the start of
 * the content and returns a stream for the content. Closing that stream runs finishEncoding, which
 * writes the auth attributes, the MAC and the unauthenticated attributes, then closes the output.
 * When the content type is not DATA or custom auth attributes are given, the content is only
 * digested and the MAC covers the encoded attributes; otherwise the MAC runs over the content
 * directly.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.EncoderWithCEK;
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
import javax.crypto.spec.SecretKeySpec;

import support.text.format.util.MessageUtils;

/**
 * Encoder for CMS AuthenticatedData structures
 */
public class AuthDataEncoder extends EncoderWithCEK {

    /**
     * Default number of bytes of the MAC key
     */
    private static final int DEFAULT_KEY_SIZE = 16;
    /**
     * Set by the first openContentStream call; any later call must pass the same type.
     */
    private ObjectIdentifier2 contentType;
    /**
     * Stays null unless auth attributes are used. It is derived from the MAC name by dropping its
     * first four characters, so "HMACSHA256" becomes "SHA256".
     */
    private String digestName;
    private final RecipientInfo[] recipients;
    private final String macAlgorithm;
    private final ObjectIdentifier2 macAlgorithmId;
    /**
     * MAC key length in bytes, not bits.
     */
    private final int keySize;
    private final Attribute[] authAttributes;
    private final Attribute[] unauthAttributes;
    private final Collection certificates;
    private final Collection crls;
    private final SecureRandom random;
    private SecretKey macKey;
    private IncrementalCipher macEngine;
    /**
     * Either a DigestingStream or a CryptoOutputStream; computeMac and buildDefaultAuthAttributes
     * cast it according to useAuthAttributes.
     */
    private OutputStream encoderStream;
    private boolean useAuthAttributes;

    /**
     * Constructs an instance of this <code>AuthDataEncoder</code>
     *
     * @param params          parameters for the CMS operation
     * @param ctx             the provider context for this operation
     * @throws IllegalArgumentException if the certificate store cannot be read
     * @throws com.rsa.jsafe.cms.CMSException if the MAC algorithm is not supported
     */
    public AuthDataEncoder(OutputStream encapOut,
                           OutputStream authenticatedOut,
                           AuthDataParams params,
                           SecurityContext ctx) throws CMSException {
        super(encapOut, authenticatedOut, ctx);

        recipients = params.getRecipients();
        macAlgorithm = params.getMacAlgorithm();
        macAlgorithmId = AlgorithmMapper.macOid(macAlgorithm);

        int size = params.getKeySizeBits();
        // Bits are converted to bytes by integer division: 256 gives 32, 100 gives 12, and 0
        // selects 16.
        keySize = size == 0 ? DEFAULT_KEY_SIZE : size/8;

        // Empty arrays become null, so later code only needs null checks to mean "no attributes".
        authAttributes = nonEmptyOrNull(params.getAuthAttributes());
        unauthAttributes = nonEmptyOrNull(params.getUnauthAttributes());
        random = CmsUtil.orDefaultRandom(params.getRandom(), ctx);
        CertStore store = params.getCertStore();
        if (store != null) {
            try {
                // A null selector returns every certificate, and an X509CRLSelector with no
                // criteria matches every CRL.
                certificates = store.getCertificates(null);
                crls = store.getCRLs(new X509CRLSelector());
            } catch (CertStoreException e) {
                throw new IllegalArgumentException(MessageUtils.start("Could not read certificate store: ")
                    .append(e.getMessage())
                    .toString());
            }
        } else {
            certificates = null;
            crls = null;
        }

        // AlgorithmMapper.macOid yields null for names it cannot map, and such names are rejected
        // here.
        if (macAlgorithmId == null) {
            throw new CMSException(MessageUtils.start("Unsupported MAC Algorithm: ").append(macAlgorithm).toString());
        }
    }

    private Closeable createCloseHook() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                finishEncoding();
            }
        };
    }

    /**
     * Without attributes, the MAC is the result of the CryptoOutputStream that fed the content
     * through macEngine. With attributes, macEngine has seen no content and is run once over the
     * attributes' DER with tag 17 (SET), not the [2] tag used in the output.
     */
    private byte[] computeMac(Asn1Value authAttributes) {
        if (authAttributes == null) {
           return ((CryptoOutputStream)encoderStream).getResult();
        } else {
            // The MAC covers the attributes encoded with tag 17 (SET)
            byte[] ablob = Asn1Util.encode(authAttributes.getFieldTag(17));
            macEngine.engineUpdate(ablob, 0, ablob.length);
            return macEngine.engineDoFinal();
        }
    }

    private Attribute[] nonEmptyOrNull(Attribute[] attrs) {
        if (attrs == null || attrs.length == 0) {
            return null;
        } else {
            return attrs;
        }
    }

    private Asn1Value encodeAuthAttributes(Attribute[] attrs) {
        if (attrs == null) {
            return null;
        } else {
            return Asn1Util.build("AuthAttributes", AttributeEncoder.toDerArray(attrs));
        }
    }

    private Asn1Integer buildVersion() {
        return new Asn1Integer(CmsVersion.V0.getValue());
    }

    /**
     * Builds an array sized to the custom attributes plus two. For example, 3 custom attributes
     * give 5 entries: content type and message digest at indexes 0 and 1, then the custom ones
     * from index 2.
     */
    private Asn1Value buildDefaultAuthAttributes() {
        if (!useAuthAttributes) {
            return null;
        }

        Attribute[] custom = authAttributes;
        Asn1Value[] builtin = new Asn1Value[custom != null ? custom.length + 2 : 2];
        // PKCS#9 content-type and message-digest attributes come first
        Asn1Value typeAttribute = AttributeEncoder.attributeOf(
            new ObjectIdentifier2("1.2.840.113549.1.9.3"), contentType);
        Asn1Value digestAttribute = AttributeEncoder.attributeOf(
            new ObjectIdentifier2("1.2.840.113549.1.9.4"),
            new Asn1OctetString(((DigestingStream)encoderStream).getDigest(digestName, false)));
        builtin[0] = typeAttribute;
        builtin[1] = digestAttribute;

        if (custom != null) {
            Asn1Value[] encodedAttributes = AttributeEncoder.toDerArray(custom);
            System.arraycopy(encodedAttributes, 0, builtin, 2, encodedAttributes.length);
        }
        return Asn1Util.build("AuthAttributes", builtin);
    }

    /**
     * Called through the close hook. The trailer is written in the same order the decoder reads
     * it: [2] auth attributes, the MAC as universal tag 4 (OCTET STRING), then [3] unauthenticated
     * attributes. The finally block clears the MAC engine even if writing fails.
     */
    final void finishEncoding() throws IOException {
        try {
            if (contentOutput == null) {
                derWriter.reset();
            } else {
                // Detached content was written to contentOutput, which is closed here before the
                // trailer.
                contentOutput.close();
            }
            derWriter.reset();
            Asn1Value authAttributesElement = buildDefaultAuthAttributes();

            // Write out the auth attributes
            if (authAttributesElement != null) {
                authAttributesElement.getFieldTag(Asn1Util.contextTag(2)).writeDer(derWriter);
            }

            // Write out MAC
            byte[] mac = computeMac(authAttributesElement);
            derWriter.putBytes(4, mac, 0, mac.length);
            // Unauthenticated attributes written out after MAC
            if (unauthAttributes != null) {
                Asn1Value unauthAttributesElement = encodeAuthAttributes(unauthAttributes);
                unauthAttributesElement.getFieldTag(Asn1Util.contextTag(3)).writeDer(derWriter);
            }

            derWriter.reset();
            derOutput.close();
        } finally {
            // macEngine is null only if openContentStream never got past initMac.
            if (macEngine != null) {
                macEngine.clearSensitive();
            }
        }
    }

    private void initMac() throws CMSException {
        generateMacKey();

        try {
            macEngine = ServiceFactory.createMac(macAlgorithm, context, CipherProvider.allowed);
            macEngine.engineInit(macKey, null);
        } catch (Exception e) {
            throw new CMSException(MessageUtils.join(MessageUtils.start("Mac algorithm "), macAlgorithm, " is not a valid algorithm"));
        }
    }

    /**
     * Draws keySize random bytes. The same bytes back macKey and are stored as the superclass's
     * contentKey.
     */
    private void generateMacKey() {
        byte[] keyBytes = new byte[keySize];
        RandomHelper.ensureSeeded(random);
        random.nextBytes(keyBytes);
        macKey = new SecretKeySpec(keyBytes, macAlgorithm);
        contentKey = keyBytes;
    }

    @Override
    protected OutputStream openContentStream(ObjectIdentifier2 type) throws CMSException {
        // Repeat calls return the existing stream, but only for the same content type.
        if (encoderStream != null) {
            if (!type.equals(contentType)) {
                throw new CMSException(MessageUtils.start("Content stream was already retrieved for contentType ")
                    .append(contentType.toString())
                    .toString());
            }
            return encoderStream;
        }

        // initMac runs before any state is set or anything is written, so if it fails, contentType
        // and encoderStream stay unset.
        initMac();
        contentType = type;

        // Anything other than plain DATA, or any custom auth attributes, switches to the
        // digest-plus-attributes mode.
        if (!contentType.equals(CmsUtil.DATA_OID)
            || authAttributes != null) {
            digestName = macAlgorithm.substring("HMAC".length());
            useAuthAttributes = true;
        }
        derWriter.putLong(16, -1); // indefinite-length SEQUENCE
        buildVersion().writeDer(derWriter);

        Asn1Value originatorInfo = AbstractCmsEnvelope.encodeOriginatorInfo(certificates, crls);
        if (originatorInfo != null) {
            originatorInfo.getFieldTag(Asn1Util.contextTag(0)).writeDer(derWriter);
        }

        // The recipient infos are built from macKey and digestName.
        AbstractCmsEnvelope.encodeRecipientInfos(recipients, macKey, digestName, 0, random, context)
            .writeDer(derWriter);

        // The MAC algorithm identifier, then the optional [1] digest identifier, matching the
        // order parseHeader expects.
        AttributeEncoder.algorithmAttribute(macAlgorithmId).writeDer(derWriter);
        if (digestName != null) {
            AttributeEncoder.algorithmAttribute(AlgorithmMapper.digestOid(digestName))
                    .getFieldTag(Asn1Util.contextTag(1)).writeDer(derWriter);
        }

        derWriter.putLong(16, -1); // indefinite-length EncapsulatedContentInfo SEQUENCE

        type.writeDer(derWriter);

        OutputStream encapOuter;
        Closeable transformClose = null;

        // For embedded content an indefinite-length [0] wrapper opens here, and the close hook
        // goes to the length-handling stream. For detached content the bytes go to contentOutput,
        // and the hook is passed to the digest or MAC stream instead.
        if (contentOutput == null) {
            derWriter.putLong(Asn1Util.contextTag(0), -1);
            if (type.equals(CmsUtil.DATA_OID)) {
                encapOuter = new IndefiniteLengthStream(4,
                        4, derWriter, createCloseHook());
            } else {
                encapOuter = new DefiniteLengthStream(4,
                        4, derWriter, createCloseHook());
            }
        } else {
            encapOuter = contentOutput;
            transformClose = createCloseHook();
        }

        // DigestingStream only hashes the content for the message-digest attribute, while
        // CryptoOutputStream feeds it through macEngine.
        encoderStream = useAuthAttributes ?
            new DigestingStream(encapOuter, digestName, transformClose, context) :
            new CryptoOutputStream(encapOuter, macEngine, transformClose);
        return encoderStream;
    }

    /**
     * Get content type for this encoder
     * @return the type AUTHENTICATED_DATA
     */
    @Override
    public ContentType getType() {
        return ContentType.AUTHENTICATED_DATA;
    }
}
