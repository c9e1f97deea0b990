/*
 * Decodes a CMS EnvelopedData structure as a stream. The constructor parses optional originator
 * certificates and CRLs and the recipient infos into a RecipientSet, then reads the content type
 * and content-encryption algorithm, stopping at the encrypted content. Once a recipient's key has
 * been decrypted, getContentInputStream wraps the content in a DecryptingStream keyed by the
 * recipients' content key. Closing the stream that holds the close handle runs finishDecoding,
 * which checks the tail, reads optional unprotected attributes and wipes the key material whether
 * or not the checks pass.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.EnvelopedDataDecoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import support.text.format.util.MessageUtils;

public class EnvelopedDataDecoderImpl extends EnvelopedDataDecoder {

  private AlgorithmIdentifier encryptionAlgorithm;
  /**
   * Set only for separate content input, where it carries the close handle into DecryptingStream.
   * For embedded content it is not set here, and the handle rides on the inner stream instead.
   */
  private Closeable decryptingCloseable;

  public EnvelopedDataDecoderImpl(InputStream der, InputStream content,
      com.rsa.cryptoj.keys.SecurityContext ctx)
      throws IOException {
    super(der, content, ctx);
    parse();
  }

  /**
   * EnvelopedData ::= SEQUENCE {
   * version CMSVersion,
   * originatorInfo [0] IMPLICIT OriginatorInfo OPTIONAL,
   * recipientInfos RecipientInfos,
   * encryptedContentInfo EncryptedContentInfo,
   * unprotectedAttrs [1] IMPLICIT UnprotectedAttributes OPTIONAL }
   * Parse the input until the beginning of the encrypted content field.
   */
  private void parse() throws IOException {
    try {
      // Filled by parse, then read by getContentInputStream and cleared by the wipe in
      // finishDecoding.
      recipients = new RecipientSet();
      if (!berInput.isConstructed() || berInput.getIdentifier() != 16) {
        throw new CMSException(fieldErrorMessage("Sequence tag"));
      }
      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("version"));
      }
      Asn1Integer version =
          (Asn1Integer) Asn1Util.decode(IntegerType.INSTANCE, berInput);
      // Any version above 4 is rejected.
      if (version.intValue() > 4) {
        throw new CMSException("Unable to decode: Unsupported EnvelopedData version "
            + version.intValue());
      }
      if (!berInput.nextValue()) {
        throw new CMSException(fieldErrorMessage("OriginatorInfo or CMSRecipientInfos"));
      }
      // OriginatorInfo is optional. A [0] tag here means it is present and the recipient infos
      // come next; otherwise the current value is already the recipient infos.
      if (berInput.getIdentifier() == Asn1Util.contextTag(0)) {
        Asn1Value originatorInfo =
            Asn1Util
                .decode(
                    AnyTag.INSTANCE
                        .withName("OriginatorInfo")
                        .withTag(Asn1Util.contextTag(0)),
                    berInput);
        recipients.parseCertsAndCrls(originatorInfo);
        if (!berInput.nextValue()) {
          throw new CMSException(fieldErrorMessage("CMSRecipientInfos"));
        }
      }
      Asn1Value recipientInfos = Asn1Util.decodeByName("CMSRecipientInfos", berInput);
      // Recipient infos are parsed with the security context. The content key is later taken from
      // this set once a recipient key has been decrypted.
      recipients.parseRecipientInfos(recipientInfos, context);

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

  /*
   * This method finishes decoding by parsing the rest of the EnvelopedData from the input
   * and closing the DER input stream; afterwards the key material is cleared.
   * It is called when the content input stream is closed.
   */
  final void finishDecoding() throws IOException {
    try {
      // Check EncryptedContentInfo terminator
      if (berInput.nextValue()) {
        throw new CMSException();
      }
      // Handle unprotectedAttrs
      if (berInput.nextValue()) {
        // A value after EncryptedContentInfo can only be the [1] unprotected attributes, and
        // nothing may follow them.
        Asn1Value authAttributes =
            Asn1Util.decode(
                AnyTag.INSTANCE
                    .withName("AuthAttributes")
                    .withTag(Asn1Util.contextTag(1)),
                berInput);
        unprotectedAttributes = AttributeEncoder.fromDerArray(authAttributes);

        // Check for CMS terminator
        if (berInput.nextValue()) {
          throw new CMSException("Unexpected value.");
        }
      }

      //Check that no extra data was passed in the der input stream
      if (derInput.read() != -1) {
        throw new CMSException("Unexpected value.");
      }
      // derInput is closed only once every check has passed.
      derInput.close();
    } catch (Asn1Exception e) {
      throw new CMSException("Could not decode data, invalid encoding encountered."
          + e.getMessage());
    } finally {
      // The finally block runs on success and on every failure, so the recipients' key material
      // and secretKey are always wiped and secretKey is null afterwards.
      SensitiveDataWiper.clearSensitive(recipients);
      SensitiveDataWiper.clear(secretKey);
      secretKey = null;
    }
  }

  @Override
  public InputStream getContentInputStream() throws CMSException {
    // Built once; later calls return the same stream.
    if (contentStream != null) {
      return contentStream;
    }

    // At least one recipient key must have been decrypted first, or the recipient set has no
    // content key to hand over.
    if (!recipients.isKeyDecrypted()) {
      throw new CMSException("The method decryptSecretKey "
          + "for at least one recipient has to be invoked before getting "
          + "the content stream.");
    }

    Closeable decryptingStreamCloseable = new Closeable() {
      @Override
      public void close() throws IOException {
        // Closing whichever stream holds this handle runs finishDecoding, including its key wipe.
        finishDecoding();
      }
    };

    InputStream encryptedStream;
    // Embedded case: the handle goes on the stream reading the [0] value. Detached case: the
    // caller's stream is used and the handle is stored for DecryptingStream.
    if (contentInput == null) {
      encryptedStream = new IndefiniteLengthInputStream(berInput, decryptingStreamCloseable);
    } else {
      encryptedStream = contentInput;
      decryptingCloseable = decryptingStreamCloseable;
    }

    // The key comes from the recipient set, not from the inherited secretKey.
    contentStream = new DecryptingStream(encryptedStream, encryptionAlgorithm,
        recipients.getContentKey(), decryptingCloseable, context);
    return contentStream;
  }
}
