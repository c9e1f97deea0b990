/*
 * Decodes a CMS AuthEnvelopedData structure read through berInput, recovering the encrypted
 * content and its MAC trailer. The constructor parses the header up to the content-encryption
 * algorithm. Unless the algorithm is GCM and the content is detached, it also buffers the whole
 * content in memory and reads the trailer (authAttrs, MAC, unprotected attributes) at once. In the
 * GCM detached case the trailer is parsed only when getContentInputStream is called. Callers must
 * decrypt a recipient's key before asking for the content stream, and must read and close that
 * stream before verify reports whether authentication succeeded.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.jsafe.cms.AuthEnvelopedDataDecoder;
import com.rsa.jsafe.cms.CMSException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class AuthEnvelopedDecoder extends AuthEnvelopedDataDecoder {

    /**
     * Stays true unless the algorithm is GCM and the content is detached. It decides whether the
     * constructor reads the content and the trailer.
     */
    private boolean bufferContent = true;
    private boolean detachedContent = false;

    private AlgorithmIdentifier algorithm;
    /**
     * Holds the buffered content bytes as read from the input, which getContentInputStream hands
     * to CmsDecryptingInputStream; it stays null when not buffering.
     */
    private ByteArrayInputStream plainText;
    private byte[] mac;
    private Closeable closer;
    /**
     * Byte count of the buffered content; it stays 0 on the unbuffered path.
     */
    private int dataLength;

    public AuthEnvelopedDecoder(InputStream content, InputStream detachedContent,
        SecurityContext sctx) throws IOException {
        super(content, detachedContent, sctx);
        // Only the presence of a detached stream is recorded. Because parseHeader runs here,
        // malformed input fails at construction.
        if (detachedContent != null) {
            this.detachedContent = true;
        }
        parseHeader();
    }

    private InputStream readContent() throws IOException {
        // A second call returns the already buffered content without reading again.
        if (plainText != null) {
            return plainText;
        }
        else if (bufferContent) {
            Closeable closer = new AuthEnvelopedDecoder$3(this);
            InputStream stream = contentInput;
            // Embedded content is read from the berInput as an indefinite-length encoding. Detached
            // content is read straight from its stream, and its closer is kept.
            if (stream == null) {
                stream = new IndefiniteLengthInputStream(berInput, closer);
            }
            else {
                this.closer = closer;
            }
            // Reads in 1024-byte chunks until end of stream. For example, 2500 bytes arrive as
            // reads of up to 1024, 1024 and 452 bytes.
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(1024);
            byte[] rbuf = new byte[1024];
            int nb;
            while ((nb = stream.read(rbuf)) != -1) {
                buffer.write(rbuf, 0, nb);
            }
            // For embedded content, closing hands the AuthEnvelopedDecoder$3 closer its no-op
            // call, so finish does not run here.
            stream.close();
            ByteBuffer buf = ByteBuffer.wrap(buffer.toByteArray());
            if (buf.hasArray()) {
                plainText = new ByteArrayInputStream(buf.array());
                dataLength = buf.array().length;
            }
        }
        // Returns null when content is not buffered and nothing was read before.
        return plainText;
    }

    /**
     * Fields are read in encoding order. Each berInput.nextValue() that returns false means the structure
     * ended early. Any Asn1Exception is rethrown as a CMSException.
     */
    private void parseHeader() throws IOException {
        // Collects originator certs and CRLs, recipient infos and auth attributes for later key
        // decryption and MAC input.
        authInfo = new CmsAuthAttributes();
        try {
            // AuthEnvelopedData ::= SEQUENCE {
            if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
                throw new CMSException(fieldErrorMessage("AuthEnvelopedData Sequence tag"));
            }
            // version CMSVersion
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("version"));
            }
            // only version 0 is accepted
            Asn1Integer version = (Asn1Integer) Asn1Util.decode(IntegerType.INSTANCE, berInput);
            if(version.intValue() > 0){
                throw new CMSException("Unable to decode: Unsupported AuthEnvelopedData version " +
                        version.intValue());
            }
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("OriginatorInfo or CMSRecipientInfos"));
            }
            // originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
            if (berInput.getIdentifier() == Asn1Util.contextTag(0)) {
                Asn1Value originatorInfo = Asn1Util.decode(TypeRegistry.INSTANCE.lookup("OriginatorInfo").
                        withTag(Asn1Util.contextTag(0)), berInput);
                authInfo.parseCertsAndCrls(originatorInfo);
                if (!berInput.nextValue()) {
                    throw new CMSException(fieldErrorMessage("CMSRecipientInfos"));
                }
            }
            // recipientInfos CMSRecipientInfos
            Asn1Value recipientInfos =
                Asn1Util.decode("CMSRecipientInfos", berInput);
            // Recipient infos are parsed with the security context; decryptSecretKey later relies
            // on them, as getContentInputStream checks.
            authInfo.parseRecipientInfos(recipientInfos, context);
            // authEncryptedContentInfo EncryptedContentInfo
            if (!berInput.nextValue() || !berInput.isConstructed() || berInput.getIdentifier() != 16) {
                throw new CMSException(fieldErrorMessage("AuthEnvelopedData - EncryptedContentInfo Sequence tag"));
            }
            // contentType ContentType (OID)
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("EncapsulatedContentInfo - ContentType"));
            }
            contentType = (ObjectIdentifier2) Asn1Util.decode(ObjectIdentifierType.INSTANCE, berInput);
             // contentEncryptionAlgorithm ContentEncryptionAlgorithmIdentifier (AlgorithmIdentifier)
            if (!berInput.nextValue()) {
                throw new CMSException(fieldErrorMessage("EncryptedContentInfo: ContentEncryptionAlgorithm"));
            }
            Asn1Value contentEncryptionAlgorithm = Asn1Util.decode("AlgorithmIdentifier", berInput);
            // The algorithm name decides buffering below, and the identifier is later passed to
            // the decrypting stream.
            algorithm = new AlgorithmIdentifier(contentEncryptionAlgorithm);
            // GCM content that comes as a detached stream is not buffered
            if (algorithm.getName().toUpperCase().contains("GCM".toUpperCase()) && detachedContent) {
                bufferContent = false;
            }
            // encryptedContent [0] IMPLICIT EncryptedContent OPTIONAL, required unless the content is detached
            if (contentInput == null && (!berInput.nextValue() || berInput.getIdentifier() != Asn1Util.contextTag(0))) {
                throw new CMSException(fieldErrorMessage("EncryptedContentInfo: encryptedContent"));
            }
            // On the buffered path both the content and the trailer are consumed during
            // construction, so getContentInputStream reads nothing more from berInput.
            if(bufferContent) {
                readContent();
                parseMacTrailer();
            }
        }
       catch (Asn1Exception x) {
           throw new CMSException(MessageUtils.withCause(x,
                   MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
       }
    }

    private void parseMacTrailer() throws IOException {
        try {
            // Here nextValue must return false; only the following call advances to the field
            // after the encrypted content.
            if (berInput.nextValue()) {
                throw new CMSException();
            }
            // Optional authAttrs
            if(!berInput.nextValue()){
                throw new CMSException("Unexpected value.");
            }
            boolean hasAttributes;
            // A [1] tag marks authAttrs; any other tag is expected to be the MAC.
            if (berInput.getIdentifier() == Asn1Util.contextTag(1)) {
                hasAttributes = true;
            }
            else {
                hasAttributes = false;
            }
            // Content types other than data require authenticated attributes.
            if (!contentType.equals(CmsUtil.DATA_OID) && !hasAttributes) {
                throw new CMSException(fieldErrorMessage("Auth attributes"));
            }
            if(hasAttributes) {
                // The value is captured as AnyValue so that both its decoded structure and a copy
                // of its encoding reach authInfo.
                AnyValue aobj = (AnyValue) Asn1Util.decode(AnyTag.INSTANCE,
                        berInput);
                Asn1Value authAttributes = Asn1Util.decode(TypeRegistry.INSTANCE.lookup("AuthAttributes").withTag(
                        Asn1Util.contextTag(1)), aobj.getEncoded());
                authInfo.parseAuthAttributes(authAttributes, aobj.getEncodedCopy());
                // Mac tag
                berInput.nextValue();
            }
            // The MAC must be an OCTET STRING.
            if(berInput.getIdentifier() != OctetStringType.INSTANCE.getTag()){
                throw new CMSException(fieldErrorMessage("Message Authentication Code "));
            }
            mac = berInput.readContents();
            if (!bufferContent && !detachedContent) {
                ((CmsDecryptingInputStream)contentStream).setTrailer(mac);
            }
            // Optional [2] unprotected attributes follow the MAC; after them the structure must
            // end.
            if(berInput.nextValue()){
                unprotectedAttributes = AttributeEncoder.fromDerArray(
                        Asn1Util.decode(TypeRegistry.INSTANCE.lookup("AuthAttributes").withTag(
                                Asn1Util.contextTag(2)), berInput));
                if (berInput.nextValue()){
                    throw new CMSException("Authenticated Enveloped Data End Sequence tag missing");
                }
            }
            // Any byte left in derInput after the structure is rejected.
            if(derInput.read() != -1){
                throw new CMSException("Unexpected value.");
            }
            if (!bufferContent && !detachedContent) {
                finish();
            }
        }
        catch (Asn1Exception x) {
            throw new CMSException(MessageUtils.withCause(x,
                    MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
        }

    }

    /**
     * Runs when a content stream from getContentInputStream is closed, through
     * AuthEnvelopedDecoder$1 or $2. The wipe in finally happens even if closing the input throws.
     */
    final void finish() throws IOException {
        try {
            derInput.close();
        }
        catch (Asn1Exception x) {
            throw new CMSException("Could not decode data, invalid encoding encountered." + x.getMessage());
        } finally {
            // clear the key material held for the recipients
            SensitiveDataWiper.clearSensitive(authInfo);
        }
    }

    @Override
    public InputStream getContentInputStream() throws IOException {
        // Repeat calls return the same stream.
        if (contentStream != null) {
            return contentStream;
        } else if(!authInfo.isKeyDecrypted()){
            throw new CMSException("The method decryptSecretKey for at least one recipient has to be invoked" +
                    " before getting the content stream.");
        }
        // Buffered path: the content, its length and the MAC were all read in the constructor, and
        // closing the stream triggers finish.
        if (bufferContent){
            Closeable closer = new AuthEnvelopedDecoder$1(this);
           contentStream = new CmsDecryptingInputStream(plainText, dataLength, authInfo.getEncoded(), mac, algorithm,
                    authInfo.getContentKey(), contentType, closer, context);
        }
       else {
           // Unbuffered detached GCM path: the trailer is parsed now so the MAC is known before
           // streaming starts. dataLength is passed as 0 because nothing was buffered.
           Closeable closer = new AuthEnvelopedDecoder$2(this);
           InputStream stream = contentInput;
           this.closer = closer;
           parseMacTrailer();
           contentStream = new CmsDecryptingInputStream(stream, algorithm, dataLength,
                   authInfo.getEncoded(), mac, authInfo.getContentKey(), contentType, closer, context);
       }
        return contentStream;
    }

    @Override
    public boolean verify() throws CMSException {
        // The authentication result exists only after the whole content has been read through the
        // stream and the stream is closed.
        if (contentStream == null){
            throw new CMSException("The content stream has not been created yet. To create it call" +
                    " getContentInputStream().");
        } else if(contentStream.isOpen()){
            throw new CMSException("The content stream has not been closed and the entire encapsulated" +
                    " content might not have been read. " +
                    "Can't invoke verify method unless the entire content has been consumed and the" +
                    " content stream is closed");
        }
        return ((CmsDecryptingInputStream)contentStream).isAuthenticated();
    }
}
