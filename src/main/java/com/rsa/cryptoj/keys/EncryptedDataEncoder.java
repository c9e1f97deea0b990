/*
 * Writes a CMS EncryptedData structure as a stream. openContentStream builds an EncryptingStream
 * and writes the header through the content-encryption AlgorithmIdentifier. It then points the
 * encrypting stream at either the separate content output or an embedded [0] stream. Closing the
 * stream that holds the close handle runs finishEncoding, which ends EncryptedContentInfo, adds
 * the optional [1] unprotected attributes, ends the outer SEQUENCE and closes the outputs.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

import support.text.format.util.MessageUtils;

public class EncryptedDataEncoder extends Encoder {

  /**
   * When non-null these are written as the [1] unprotected attributes; their count also picks the
   * version.
   */
  private final Attribute[] authAttributes;

  private final String contentEncryptionAlgorithm;

  private final SecureRandom random;

  private final SecretKey contentKey;
  private ObjectIdentifier2 contentType;

  private EncryptingStream encryptingStream;

  public EncryptedDataEncoder(OutputStream outDer,
      OutputStream outContent, EncryptionParameters params, SecurityContext ctx) {
    super(outDer, outContent, ctx);
    this.contentEncryptionAlgorithm = params.getAlgorithm();
    this.contentKey = params.getKey();
    this.authAttributes = params.getAttributes();
    // Resolved once through CmsUtil.orDefaultRandom from the parameters' random and the context,
    // then passed to the EncryptingStream.
    this.random = CmsUtil.orDefaultRandom(params.getRandom(), ctx);
  }

  private Asn1Value buildAuthAttributes(Attribute[] authenticatedAttributes) {
    // Null input gives null; finishEncoding calls this only when the attributes are non-null.
    if (authenticatedAttributes == null) {
      return null;
    }
    Asn1Value[] asn1Value = AttributeEncoder
        .toDerArray(authenticatedAttributes);
    return
        Asn1Util.wrapAs("AuthAttributes", asn1Value);
  }

  private Closeable createCloseHandle() {
    return new Closeable() {
      @Override
      public void close() throws IOException {
        finishEncoding();
      }
    };
  }

  /*
   * Closes the sequence that represents EncryptedContentInfo
   * Adds the unprotected attributes if needed
   * Closes the DER output stream
   * Closes the wrapped content output stream if needed
   */
  final void finishEncoding() throws IOException {
    // Close the EncryptedContentInfo
    derWriter.reset();
    // Write the optional unprotectedAttrs
    if (authAttributes != null) {
      // The attributes are wrapped as one AuthAttributes value and given context tag [1] before
      // being written.
      buildAuthAttributes(authAttributes)
          .getFieldTag(Asn1Util.contextTag(1))
          .writeDer(derWriter);
    }

    // Finish and close the output sequence that contains all the CMS data
    derWriter.reset();

    // Close the DER output stream
    derOutput.close();

    // Detached case: the caller's content output is closed last, after the DER output.
    if (contentOutput != null) {
      contentOutput.close();
    }
  }

  private Asn1Value buildKeyDerivationInfo() {
    return AlgorithmTable.toAlgorithmIdentifier(encryptingStream.getAlgorithm(),
        encryptingStream.getParameters(), null);
  }

  private CmsVersion selectContentVersion() {
    // V0 when the attributes are null or have length zero, V2 when there is at least one.
    return (authAttributes == null || authAttributes.length == 0) ? CmsVersion.V0
        : CmsVersion.V2;
  }

  @Override
  protected OutputStream openContentStream(final ObjectIdentifier2 contentType) throws
      CMSException {
    if (encryptingStream != null) {
      if (!contentType.equals(this.contentType)) {
        throw new CMSException(MessageUtils.builder(
            "Content stream was already retrieved for contentType ")
            .append(this.contentType.toString()).toString());
      }
      return encryptingStream;
    }
    this.contentType = contentType;

    // Only the detached case gives the EncryptingStream the close handle. In the embedded case the
    // handle goes on the [0] stream built below.
    Closeable encryptingCloseable = (contentOutput != null) ? createCloseHandle() : null;

    // The encrypting stream must exist before the header is written, because
    // buildKeyDerivationInfo reads its algorithm and parameters.
    encryptingStream = new EncryptingStream(
        contentEncryptionAlgorithm,
        contentKey,
        encryptingCloseable,
        random,
        context);
    // Begin EncryptedData
    derWriter.putLong(16, -1L);
    // Write the version
    CmsVersion version = selectContentVersion();
    version.encodeTo(derWriter);

    // Begin EncryptedContentInfo
    derWriter.putLong(16, -1L);

    // Write the content type
    contentType.writeDer(derWriter);

    // Built from the algorithm and parameters the encrypting stream reports, not from
    // contentEncryptionAlgorithm directly.
    Asn1Value algorithmIdentifierAsn1Value =
        buildKeyDerivationInfo();

    algorithmIdentifierAsn1Value.writeDer(derWriter);

    // The encrypted content goes to the separate content stream, or is embedded with an
    // implicit [0] tag.
    OutputStream wrappedStream = (contentOutput != null)
        ? contentOutput
        : contentType.equals(CmsUtil.DATA_OID)
            ? new IndefiniteLengthStream(
                 Asn1Util.contextTag(0),
                 4,
                 derWriter,
                 createCloseHandle())
            : new DefiniteLengthStream(
                Asn1Util.contextTag(0),
                4,
                derWriter,
                createCloseHandle());
    // The target is attached only after the whole header has been written to derWriter.
    encryptingStream.setOutputStream(wrappedStream);
    return encryptingStream;
  }

  @Override
  public ContentType getType() {
    return ContentType.ENCRYPTED_DATA;
  }
}
