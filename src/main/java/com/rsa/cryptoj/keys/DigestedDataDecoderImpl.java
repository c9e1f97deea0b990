/*
 * Decodes a CMS DigestedData structure as a stream and checks its digest. The constructor parses
 * the header up to the encapsulated content and builds a DigestedDataStream over either the
 * embedded [0] content or the separate content input. Closing the stream that holds the close
 * handle runs finishDecoding, which reads the trailing digest OCTET STRING and rejects anything
 * after it. verify may run only after that close, and compares the stored digest with the one
 * computed while the content was read.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.DigestedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import support.text.format.util.MessageUtils;

public class DigestedDataDecoderImpl extends DigestedDataDecoder {
  private static final String INVALID_DATA_MESSAGE = "DigestedData contained invalid data.";
  /**
   * Taken from the decoded AlgorithmIdentifier; the content stream and verify both compute the
   * digest under this name.
   */
  private String digestAlgorithmName;
  /**
   * Stays null until finishDecoding reads the digest field.
   */
  private byte[] digestValue;

  public DigestedDataDecoderImpl(InputStream der, InputStream content, SecurityContext ctx)
      throws IOException {
    super(der, content, ctx);
    // Parsing runs in the constructor, so contentType and the content stream are set before any
    // caller can ask for them.
    parse();
  }

  /**
   * DigestedData ::= SEQUENCE {
   *  version CMSVersion,
   *  digestAlgorithm DigestAlgorithmIdentifier,
   *  encapContentInfo EncapsulatedContentInfo,
   *  digest Digest }
   * Parses the input up to the encapsulated content and creates the content stream.
   */
  private void parse() throws IOException {
    try {
      // The outer value must be a constructed SEQUENCE (universal tag 16); anything else fails
      // before any field is read.
      if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
        throw new CMSException(fieldErrorMessage("Sequence tag"));
      }
      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("version"));
      }
      Asn1Integer version =
          (Asn1Integer) Asn1Util.decode(IntegerType.INSTANCE, berInput);
      // Any version above 2 is rejected, with its value in the message.
      if (version.intValue() > 2) {
        throw new CMSException("Unable to decode: Unsupported DigestedData version "
          + version.intValue());
      }

      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("Digest Algorithm Identifier"));
      }
      Asn1Value algoIdAsn1Value = Asn1Util.decodeByName("AlgorithmIdentifier", berInput);
      AlgorithmIdentifier algoIdentifier = new AlgorithmIdentifier(algoIdAsn1Value);
      digestAlgorithmName = algoIdentifier.getName();

      // Steps into EncapsulatedContentInfo, which must also be a constructed SEQUENCE whose first
      // field is the content type OID.
      if (!berInput.nextValue() || !berInput.isConstructed() || berInput.getIdentifier() != 16) {
        throw new CMSException(fieldErrorMessage("Encapsulated Content Info"));
      }
      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("EncapsulatedContentInfo: ContentType"));
      }
      contentType = (ObjectIdentifier2)
          Asn1Util.decode(ObjectIdentifierType.INSTANCE, berInput);

      // berInput is now positioned just after the content type, which is where createContentStream
      // expects it.
      createContentStream();
    } catch (Asn1Exception e) {
      // ASN.1 decoding errors surface as CMSException, with the original message appended.
      throw new CMSException(
          MessageUtils.appendMessage(e,
              MessageUtils.builder("Could not decode data, invalid encoding encountered.")));
    }
  }

  private void createContentStream() throws IOException {
    DigestedDataStream digestStream;
    // With no separate content input the content is embedded: the next value must be the explicit
    // [0] wrapper, and a second nextValue steps into the value it wraps.
    if (contentInput == null) {
      if (!berInput.nextValue() || berInput.getIdentifier() != Asn1Util.contextTag(0)) {
        throw new CMSException(INVALID_DATA_MESSAGE);
      }
      if (!berInput.nextValue()) {
        throw new CMSException(INVALID_DATA_MESSAGE);
      }
      // The close handle goes on the inner stream, not on the DigestedDataStream, so
      // finishDecoding runs when that inner stream is closed.
      Closeable decoderHandle = createCloseHandle();
      InputStream indefiniteLengthInputStream = new IndefiniteLengthInputStream(
          berInput, decoderHandle);
      digestStream = new DigestedDataStream(
          indefiniteLengthInputStream,
          digestAlgorithmName,
          null,
          context);

    } else {
      // Detached case: the caller's stream carries the content, and the digest stream holds the
      // close handle itself.
      digestStream = new DigestedDataStream(contentInput, digestAlgorithmName, createCloseHandle(),
          context);
    }
    contentStream = digestStream;
  }

  /*
   * This method finishes decoding by parsing the rest of the DigestedData from the input
   * and closing the DER input stream.
   * It is called when the content input stream is closed.
   */
  final void finishDecoding() throws IOException {
    try {
      // Embedded case only: this nextValue must report the end of the [0] wrapper. The next check
      // is the end of EncapsulatedContentInfo in both cases.
      if (contentInput == null && berInput.nextValue()) {
        throw new CMSException(INVALID_DATA_MESSAGE);
      }
      // Check the end of the EncapsulatedContentInfo
      if (berInput.nextValue()) {
        throw new CMSException(INVALID_DATA_MESSAGE);
      }
      //Grab the digest value
      if (!berInput.nextValue() || berInput.isConstructed()
          || berInput.getIdentifier() != 4) {
        throw new CMSException(INVALID_DATA_MESSAGE);
      }
      // The digest must be a primitive OCTET STRING (universal tag 4); its raw bytes are kept for
      // verify.
      digestValue = berInput.readContents();
      // Must be the end of the outer DigestedData SEQUENCE.
      if (berInput.nextValue()) {
        throw new CMSException(INVALID_DATA_MESSAGE);
      }
      //Check that no extra data was passed in the der input stream
      if (derInput.read() != -1) {
        throw new CMSException("Unexpected value.");
      }
      // derInput is closed only after every check passes, including that no byte follows the
      // SEQUENCE.
      derInput.close();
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

  @Override
  public boolean verify() throws CMSException {
    // The content stream must be closed before the digest can be verified.
    if (contentStream.isOpen()) {
      throw new CMSException("The content stream has not been closed and the entire "
          + "encapsulated content might not have been read. Cannot invoke verify method "
          + "unless the entire content has been consumed and the content stream is closed");
    }

    // Compares the digest read from the trailer with the one computed over the content;
    // Arrays.equals returns false when exactly one side is null.
    return Arrays.equals(digestValue,
        ((DigestedDataStream)contentStream).getDigest(digestAlgorithmName));
  }
}
