/*
 * Decodes a CMS EncryptedData structure as a stream. The constructor parses up to the encrypted
 * content, recording the content type and the content-encryption AlgorithmIdentifier.
 * getContentInputStream wraps the embedded [0] content or the separate content input in a
 * DecryptingStream keyed by the inherited secretKey. Closing the stream that holds the close
 * handle runs finishDecoding, which checks the end of EncryptedContentInfo, reads optional
 * unprotected attributes and rejects trailing bytes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.EncryptedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import support.text.format.util.MessageUtils;

public class EncryptedDataDecoderImpl extends EncryptedDataDecoder {

  /**
   * Set by parse and passed to DecryptingStream by getContentInputStream.
   */
  private AlgorithmIdentifier encryptionAlgorithm;

  public EncryptedDataDecoderImpl(InputStream der, InputStream content,
      SecurityContext ctx)
      throws IOException {
    super(der, content, ctx);
    parse();
  }

  /**
   * EncryptedData ::= SEQUENCE {
   * version CMSVersion,
   * encryptedContentInfo EncryptedContentInfo,
   * unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
   * Parse the input until the beginning of the encrypted content field.
   */
  private void parse() throws IOException {
    try {
      if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
        throw new CMSException(fieldErrorMessage("Sequence tag"));
      }
      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("version"));
      }
      Asn1Integer version =
          (Asn1Integer) Asn1Util.decode(IntegerType.INSTANCE, berInput);
      // Any version above 2 is rejected.
      if (version.intValue() > 2) {
        throw new CMSException("Unable to decode: Unsupported EncryptedData version "
            + version.intValue());
      }
      if (!berInput.nextValue() || !berInput.isConstructed()
          || berInput.getIdentifier() != 16) {
        throw new CMSException(fieldErrorMessage("EncryptedContentInfo Sequence"));
      }
      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("EncryptedContentInfo: ContentType"));
      }
      contentType = (ObjectIdentifier2)
          Asn1Util.decode(ObjectIdentifierType.INSTANCE, berInput);
      if (!berInput.nextValue()) {
        throw new CMSException(
            fieldErrorMessage("EncryptedContentInfo: ContentEncryptionAlgorithm"));
      }
      Asn1Value algorithmIdentifierAsn1Value =
          Asn1Util.decodeByName("AlgorithmIdentifier", berInput);
      encryptionAlgorithm = new AlgorithmIdentifier(algorithmIdentifierAsn1Value);

      // Only embedded content must show the [0] field here; with a separate content input, parsing
      // stops after the algorithm identifier.
      if ((contentInput == null)
          && (!berInput.nextValue() || berInput.getIdentifier() != Asn1Util.contextTag(0))) {
        throw new CMSException(fieldErrorMessage("EncryptedContentInfo: encryptedContent"));
      }
    } catch (Asn1Exception e) {
      throw new CMSException(
          MessageUtils.appendMessage(e,
              MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
    }
  }

  private Closeable createCloseHandle() {
    return new Closeable() {
      @Override
      public void close() throws IOException {
        finishDecoding();
      }
    };
  }

  /*
   * This method finishes decoding by parsing the rest of the EncryptedData from the input
   * and closing the DER input stream.
   * It is called when the content input stream is closed.
   */
  final void finishDecoding() throws IOException {
    try {
      // Check the end of the EncryptedContentInfo
      if (berInput.nextValue()) {
        throw new CMSException();
      }
      //Check for unprotectedAttrs
      if (berInput.nextValue()) {
        // A value after EncryptedContentInfo can only be the [1] unprotected attributes, and a
        // further value after them fails.
        Asn1Value authAttributes =
            Asn1Util.decode(
                AnyTag.INSTANCE
                    .withName("AuthAttributes")
                    .withTag(Asn1Util.contextTag(1)),
                berInput);
        unprotectedAttributes = AttributeEncoder.fromDerArray(authAttributes);
        if (berInput.nextValue()) {
          throw new CMSException();
        }
      }

      //Check that no extra data was passed in the der input stream
      if (derInput.read() != -1) {
        throw new CMSException("Unexpected value.");
      }
      // derInput is closed only once every check has passed.
      derInput.close();
    } catch (Asn1Exception e) {
      throw new CMSException(
          MessageUtils.appendMessage(e,
              MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
    }
  }

  @Override
  public InputStream getContentInputStream() {
    // The stream is built on the first call; later calls return the same instance.
    if (contentStream != null) {
      return contentStream;
    }

    InputStream encryptedStream;
    Closeable encryptedStreamCloseHandle = null;
    // Embedded content: the close handle goes on the stream reading the [0] value, and
    // DecryptingStream gets none. Detached content: the caller's stream is used as is, and the
    // handle goes to DecryptingStream.
    if (contentInput == null) {
      encryptedStream = new IndefiniteLengthInputStream(berInput, createCloseHandle());
    } else {
      encryptedStream = contentInput;
      encryptedStreamCloseHandle = createCloseHandle();
    }
    // secretKey is inherited and must be set before the first call, because its encoded bytes are
    // the decryption key.
    contentStream = new DecryptingStream(encryptedStream,
        encryptionAlgorithm,
        secretKey.getEncoded(),
        encryptedStreamCloseHandle,
        context);
    return contentStream;
  }
}
