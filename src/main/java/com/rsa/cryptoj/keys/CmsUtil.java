package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Decoder;
import com.rsa.jsafe.FIPS140Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * Utility class for CMS.
 */
public class CmsUtil {

    /**
     * PKCS #9 attribute OIDs: content type, message digest, signing time and countersignature.
     */
    public static final String CONTENT_TYPE_OID = "1.2.840.113549.1.9.3";
    public static final String MESSAGE_DIGEST_OID = "1.2.840.113549.1.9.4";
    public static final String SIGNING_TIME_OID = "1.2.840.113549.1.9.5";
    public static final String COUNTERSIGNATURE_OID = "1.2.840.113549.1.9.6";

    public static final ObjectIdentifier2 CONTENT_INFO_OID = new ObjectIdentifier2(ContentType.CONTENT_INFO.getIdentifier());
    public static final ObjectIdentifier2 DATA_OID = new ObjectIdentifier2(ContentType.DATA.getIdentifier());
    public static final ObjectIdentifier2 SIGNED_DATA_OID = new ObjectIdentifier2(ContentType.SIGNED_DATA.getIdentifier());
    public static final ObjectIdentifier2 ENVELOPED_DATA_OID = new ObjectIdentifier2(ContentType.ENVELOPED_DATA.getIdentifier());
    public static final ObjectIdentifier2 DIGESTED_DATA_OID = new ObjectIdentifier2(ContentType.DIGESTED_DATA.getIdentifier());
    public static final ObjectIdentifier2 ENCRYPTED_DATA_OID = new ObjectIdentifier2(ContentType.ENCRYPTED_DATA.getIdentifier());
    public static final ObjectIdentifier2 AUTHENTICATED_DATA_OID = new ObjectIdentifier2(ContentType.AUTHENTICATED_DATA.getIdentifier());


    /**
     * The user role is required as soon as the context is made, before it is returned.
     */
    public static SecurityContext createContext(FIPS140Context context) {
        final SecurityContext securityContext = com.rsa.jsafe.provider.SecurityContextFactory.newContext(context);
        securityContext.requireUserRoleNow();
        return securityContext;
    }

    /**
     * Create decoder from the input stream using the given content type and security context.
     *
     * @param inputStream      the input stream where the first ASN.1 encoded structure is expected
     * @param contentType      the type of decoder required
     * @param contentInputStream the content stream passed on to the decoder
     * @param context          The security context.
     * @throws IOException
     */
    public static Decoder createDecoder(InputStream inputStream, ContentType contentType,
                                        InputStream contentInputStream, SecurityContext context) throws IOException {
        // Picks a decoder by content type. DATA has no decoder and is rejected, and any other type
        // is unsupported.
        if (contentType == ContentType.CONTENT_INFO) {
            return new CmsContentInfoDecoder(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.SIGNED_DATA) {
            return new CmsSignedDataVerifier(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.ENVELOPED_DATA) {
            return new EnvelopedDataDecoderImpl(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.DIGESTED_DATA) {
            return new DigestedDataDecoderImpl(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.ENCRYPTED_DATA) {
            return new EncryptedDataDecoderImpl(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.AUTHENTICATED_DATA) {
            return new AuthDataDecoder(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.TIMESTAMP_INFO) {
            return new TimeStampTokenReader(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.AUTH_ENVELOPED_DATA) {
            return new AuthEnvelopedDecoder(inputStream, contentInputStream, context);
        }

        if (contentType == ContentType.DATA) {
            throw new CMSException("No decoder required for ContentType.DATA. Data content can be read " +
                                           "directly from the content stream.");
        }

        throw new CMSException("Unsupported content type: " + contentType);
    }

    /**
     * Create a secure random using the given SecurityContext. If the passed in SecureRandom is
     * non-null then the passed in SecureRandom is returned. Otherwise, the default secure random
     * for the SecurityContext is returned.
     *
     * @param secureRandom a SecureRandom, or null.
     * @param context      The SecurityContext.
     * @return the given SecureRandom, or the context's default one.
     */
    public static SecureRandom orDefaultRandom(SecureRandom secureRandom,
                                               SecurityContext context) {
        return (secureRandom == null) ?
                       ServiceFactory.defaultSecureRandom(context) :
                       secureRandom;
    }

    /**
     * Drains the contents of the input stream.
     *
     * @param inputStream the input stream to be drained
     * @throws IOException
     */
    static void drainStream(InputStream inputStream) throws IOException {
        // Content is only discarded, and the buffer is zeroed after each read so that none of it
        // stays in memory.
        byte[] buf = new byte[4096];
        for (int len; (len = inputStream.read(buf)) != -1; ) {
            Arrays.fill(buf, (byte) 0);
        }
    }

    public static void copyStream(InputStream inputStream, OutputStream outputStream)
            throws IOException {
        byte[] buffer = new byte[4096];
        int numBytesRead;
        while ((numBytesRead = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, numBytesRead);
            // The buffer is cleared after each write so that copied content does not linger in it.
            SensitiveDataWiper.clear(buffer);
        }
    }

    /**
     * Reads the stream to its end and keeps everything in memory.
     */
    public static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copyStream(inputStream, baos);
        return baos.toByteArray();
    }
}
