/*
 * Decodes a CMS AuthenticatedData encoding as a stream and checks its MAC. The constructor parses
 * the header up to the start of the content. The caller then decrypts the content key for a
 * recipient and calls getContentInputStream, which wraps the content in a MAC or digest stream.
 * Closing that stream runs finishDecoding through a close hook, which reads the trailer: the auth
 * attributes, the MAC value and any unprotected attributes. After the stream is closed, verify
 * compares the MAC. The berInput cursor and authParser are shared across all of these steps, so
 * they must run in exactly this order.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.AuthenticatedDataDecoder;
import com.rsa.jsafe.cms.CMSException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.spec.SecretKeySpec;

import support.text.format.util.MessageUtils;

public final class AuthDataDecoder extends AuthenticatedDataDecoder {

    /**
     * Created by initMac once the content stream is requested. Without a digest it MACs the
     * content bytes directly; with a digest it is handed to authParser.parseAttributes instead.
     */
    private IncrementalCipher macEngine;
    /**
     * True only when the optional [1] digest algorithm is present. It decides whether
     * finishDecoding expects [2] auth attributes and which branch verify takes.
     */
    private boolean digestPresent;
    private AlgorithmIdentifier digestAlgorithm;
    private AlgorithmIdentifier macAlgorithm;
    /**
     * Raw MAC octets from the trailer, filled in by finishDecoding and compared in verify.
     */
    private byte[] macValue;

    /**
     * Constructs an instance of this <code>AuthDataDecoder</code> and decodes the header.
     *
     * @param contentStream  stream containing CMS AuthenticatedData encoding
     * @param detachedStream the detached content stream
     * @param ctx the context for this CMS object
     *
     * @throws IOException if the header cannot be read or decoded
     */
    public AuthDataDecoder(InputStream contentStream, InputStream detachedStream, SecurityContext ctx) throws IOException {
        super(contentStream, detachedStream, ctx);
        // Runs after the superclass constructor, because it reads berInput, context and contentInput
        // set up there.
        parseHeader();
    }

    /**
     * The key comes from authParser.getContentKey(), so this only works after a recipient's key
     * has been decrypted; getContentInputStream checks that before calling here. Any failure
     * creating or initialising the engine surfaces as a CMSException.
     */
    private void initMac() throws CMSException {
        SecretKeySpec keySpec = new SecretKeySpec(authParser.getContentKey(), macAlgorithm.getName());

        try {
            macEngine = ServiceFactory.createMac(macAlgorithm.getName(), context, CipherProvider.allowed);
            macEngine.engineInit(keySpec, null);
        } catch (Exception e1) {
            throw new CMSException(MessageUtils.start("Mac algorithm ")
                    .append(macAlgorithm.getName())
                    .append("is not a valid algorithm")
                    .toString());
        }
    }

    /**
     * Walks the header fields in ASN.1 order. Each nextValue() that returns false is reported as
     * the field that was expected next. On success the cursor is left either at the ContentType
     * (detached content) or just inside the [0] eContent wrapper (embedded content).
     */
    private void parseHeader() throws IOException {
        authParser = new AuthAttributesParser();

        try {
            /*AuthenticatedData ::= SEQUENCE {...*/
            if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
                // Universal tag 16 is SEQUENCE; the outer value must be constructed.
                throw new CMSException(fieldErrorMessage("AuthenticatedData Sequence tag"));
            }
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("version"));
            }
            Asn1Integer version = (Asn1Integer)Asn1Util.decode(IntegerType.INSTANCE, berInput);
            // Versions 0 to 3 are accepted; anything higher is rejected.
            if (version.intValue() > 3) {
                throw new CMSException("Unable to decode: Unsupported AuthenticatedData version " + version.intValue());
            }

            // Parse optional Originator info
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("OriginatorInfo or CMSRecipientInfos"));
            }
            // OriginatorInfo is optional and marked by context tag [0]. When present the cursor
            // advances once more, so RecipientInfos is current in both cases.
            if (berInput.getIdentifier() == Asn1Util.contextTag(0)) {
                Asn1Value originatorInfo = Asn1Util.decode(TypeRegistry.INSTANCE.lookup("OriginatorInfo")
                    .withTag(Asn1Util.contextTag(0)), berInput);
                authParser.parseCertsAndCrls(originatorInfo);
                if (!berInput.nextValue()) {
                    throw new CMSException(fieldErrorMessage("CMSRecipientInfos"));
                }
            }
            // Parse Recipient Infos
            Asn1Value recipientInfos = Asn1Util.decode("CMSRecipientInfos", berInput);
            // The recipients are kept in authParser so that a key can be decrypted for one of them
            // before the content is read.
            authParser.parseRecipientInfos(recipientInfos, context);

            // Parse MAC algorithm identifier
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("Message Authentication Code Algorithm Identifier"));
            }

            Asn1Value macAlgId = Asn1Util.decode("AlgorithmIdentifier", berInput);
            macAlgorithm = new AlgorithmIdentifier(macAlgId);

            // Optional [1] digest algorithm identifier
            if (!berInput.nextValue()) {
               throw new CMSException(fieldErrorMessage("DigestAlgorithmIdentifier or Encapsulated Content Info"));
            }
            // The optional digest algorithm is recognised only by context tag [1]; any other tag
            // falls through to the EncapsulatedContentInfo check.
            if (berInput.getIdentifier() == Asn1Util.contextTag(1)) {
                Asn1Value digestValue = Asn1Util.decode(TypeRegistry.INSTANCE.lookup("AlgorithmIdentifier")
                    .withTag(Asn1Util.contextTag(1)), berInput);
                digestAlgorithm = new AlgorithmIdentifier(digestValue);
                digestPresent = true;

                if (!berInput.nextValue()) {
                    throw new CMSException(fieldErrorMessage("Encapsulated Content Info"));
                }
            }
            // EncapsulatedContentInfo part
            if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
                throw new CMSException(fieldErrorMessage("AuthenticatedData - EncapsulatedContentInfo Sequence tag"));
            }

            // EncapsulatedContentInfo ::= SEQUENCE etc..
            if (!berInput.nextValue()) { // ContentType
                throw new CMSException(fieldErrorMessage("EncapsulatedContentInfo - ContentType"));
            }

            contentType = (ObjectIdentifier2)Asn1Util.decode(ObjectIdentifierType.INSTANCE, berInput);

            // Content types other than DATA require a digest algorithm in the header
            if (!contentType.equals(CmsUtil.DATA_OID) && !digestPresent) {
                throw new  CMSException("The digest algorithm must exist for any content type other than DATA");
            }

            // EncapsulatedContentInfo - optional eContent [0] EXPLICIT OCTET STRING
            if (contentInput == null) {
                // With embedded content the [0] wrapper must follow the ContentType, and the
                // cursor moves into it so the first content chunk is current for
                // IndefiniteLengthInputStream. With detached content no eContent is read here.
                if (!berInput.nextValue() || berInput.getIdentifier() != Asn1Util.contextTag(0)) {
                    throw new CMSException(fieldErrorMessage("EncryptedContentInfo: encryptedContent"));
                }

                if (!berInput.nextValue()) {
                    throw new CMSException(fieldErrorMessage("EncryptedContentInfo - contentInfo"));
                }
            }
        } catch (Asn1Exception e) {
            // ASN.1 decoding errors are rethrown as CMSException with the original as cause.
            throw new CMSException(MessageUtils.withCause(e,
                    MessageUtils.start("Could not decode data, invalid encoding encountered.")));
        }
    }

    /**
     * Runs from the close hook once the content has been consumed. It checks the end markers, then
     * reads the trailer in order: [2] auth attributes (only with a digest), the OCTET STRING MAC,
     * and optional [3] unprotected attributes. The finally block wipes authParser and keyMaterial
     * even when decoding fails.
     */
    final void finishDecoding() throws IOException {
        try {

            // Encapsulated content info end [0] Tag
            if (contentInput == null) {
                // Another element here means the [0] eContent wrapper did not end where it should.
                if (berInput.nextValue()) {
                    throw new CMSException("EncapsulatedContentInfo Explicit[0] end tag missing");
                }
            }

            // EncapsulatedContentInfo end sequence tag
            if (berInput.nextValue()) {
                throw new CMSException("EncapsulatedContentInfo Sequence end tag missing");
            }

            if (digestPresent) {
                if (!berInput.nextValue() || berInput.getIdentifier() != Asn1Util.contextTag(2)) {
                    throw new CMSException(fieldErrorMessage("Auth attributes"));
                }
                // The attributes are first read as an opaque value so the exact received bytes are
                // kept. Those bytes are decoded as AuthAttributes and also passed with macEngine
                // to parseAttributes; verify later reads the result through authParser.getMac().
                AnyValue encodedAttrs = (AnyValue)Asn1Util.decode(AnyTag.INSTANCE, berInput);
                Asn1Value authAttrs = Asn1Util.decode(
                    TypeRegistry.INSTANCE.lookup("AuthAttributes").withTag(Asn1Util.contextTag(2)),
                    encodedAttrs.getEncoded());
                authParser.parseAttributes(authAttrs, encodedAttrs.getEncoded(), macEngine);
            }

            if (!berInput.nextValue() || berInput.getIdentifier() != OctetStringType.INSTANCE.getTag()) {
                throw new CMSException(fieldErrorMessage("Message Authentication Code "));
            }

            macValue = berInput.readContents();

            // Optional [3] unprotected attributes. If present, nothing may follow them inside the
            // outer SEQUENCE.
            if (berInput.nextValue()) {
                Asn1Value authAttributes = Asn1Util.decode(
                    TypeRegistry.INSTANCE.lookup("AuthAttributes")
                        .withTag(Asn1Util.contextTag(3)),
                    berInput);
                unprotectedAttributes = AttributeEncoder.fromDerArray(authAttributes);
                if (berInput.nextValue()) {
                    throw new CMSException("Authenticated Data End Sequence tag missing");
                }
            }
            // Trailing data after the structure is rejected
            if (derInput.read() != -1) {
                throw new CMSException("Unexpected value.");
            }
            derInput.close();
        } catch (Asn1Exception e) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + e.getMessage());
        } finally {
            SensitiveDataWiper.clearSensitive(authParser);
            SensitiveDataWiper.clear(keyMaterial);
            keyMaterial = null;
        }
    }

    /**
     * Both content-stream layouts share this hook, so decoding of the trailer happens on close no
     * matter which stream owns it.
     */
    private Closeable createCloseHook() {
        return new Closeable() {
            @Override
            public void close() throws IOException {
                finishDecoding();
            }
        };
    }

    @Override
    public InputStream getContentInputStream() throws CMSException {
        // The stream is created once; later calls return the same instance.
        if (contentStream != null) {
            return contentStream;
        }

        if (!authParser.isKeyDecrypted()) {
            throw new CMSException("The method decryptSecretKey for at least one recipient has to be invoked before getting the content stream.");
        }

        Closeable transformClose = null;
        InputStream inner = contentInput;
        // For embedded content the hook goes to the IndefiniteLengthInputStream over berInput. For
        // detached content it goes to the wrapping stream as transformClose. Either way exactly
        // one stream carries it.
        if (inner == null) {
            inner = new IndefiniteLengthInputStream(berInput, createCloseHook());
        } else {
            transformClose = createCloseHook();
        }
        initMac();

        // Without a digest, the MAC is computed over the content itself. With a digest, the
        // content is only hashed, and the MAC covers the auth attributes instead.
        if (!digestPresent) {
            contentStream = new CryptoInputStream(inner, macEngine, transformClose);
        } else {
            contentStream = new DigestedDataStream(inner, digestAlgorithm.getName(), transformClose, context);
        }
        return contentStream;
    }

    @Override
    public boolean verify() throws CMSException {
        if (contentStream == null) {
            throw new CMSException("The content stream has not been created yet. " +
                "To create it call getContentInputStream().");
        }
        // The trailer, including macValue, is only read when the stream closes, so verifying
        // earlier would compare against missing data.
        if (contentStream.isOpen()) {
            throw new CMSException("The content stream has not been closed " +
                "and the entire encapsulated content might not have been read. " +
                "Can't invoke verify method unless the entire content has been consumed " +
                "and the content stream is closed");
        }

        byte[] resultMac;
        if (digestPresent) {
            // In the digest case the content type and message digest from the auth attributes must
            // match what was decoded and computed; mismatches throw. The MAC over the attributes
            // then comes from authParser.
            if (!contentType.equals(authParser.getContentType())) {
                throw new CMSException("The content type as part if the encapsulated content info does not match the auth attributes content type");
            }
            if (!Arrays.equals(authParser.getMessageDigest(), ((DigestedDataStream)contentStream).getDigest(digestAlgorithm.getName()))) {
                throw new CMSException("The decoded message digest does not match the computed message digest");
            }
            resultMac = authParser.getMac();
        } else {
            resultMac = ((CryptoInputStream)contentStream).getResult();
        }

        // A MAC mismatch returns false rather than throwing, unlike the earlier checks.
        return MessageDigest.isEqual(macValue, resultMac);
    }
}
