/*
 * Writes a CMS DigestedData structure as a stream. openContentStream emits the header, from the
 * outer SEQUENCE through the content type, and returns a DigestingStream that hashes what is
 * written to it. Closing the stream that holds the close handle ends the open constructed values,
 * appends the digest as an OCTET STRING and closes the DER output.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;

import support.text.format.util.MessageUtils;

public class DigestedDataEncoder extends Encoder {

  final String digestAlgorithm;
  private final ObjectIdentifier2 digestEngine;
  private ObjectIdentifier2 contentType;
  DigestingStream contentStream;

  public DigestedDataEncoder(OutputStream outDer, OutputStream outContent,
      DigestParameters params, SecurityContext ctx) throws CMSException {
    super(outDer, outContent, ctx);
    this.digestAlgorithm = params.getAlgorithm();
    // The name is mapped to its OID at construction, so an unsupported algorithm fails here with
    // CMSException.
    digestEngine = AlgorithmMapper.digestOid(digestAlgorithm);
    if (digestEngine == null) {
      throw new CMSException(
          MessageUtils.builder("Unsupported digest algorithm: ").append(digestAlgorithm)
              .toString());
    }
  }

  private Closeable createCloseHandle() {
    return new Closeable() {
      @Override
      public void close() throws IOException {
        // Close the explicit [0] wrapper of the embedded content, or the separate content stream
        if (contentOutput == null) {
          // Each derWriter.reset() closes the most recently opened constructed value, so the
          // resets undo the putLong calls of openContentStream in reverse order.
          derWriter.reset();
        } else {
          contentOutput.close();
        }
        // Close the EncapsulatedContentInfo
        derWriter.reset();
        // The digest is taken only after the content side is closed.
        byte[] contentDigest = contentStream.getDigest(digestAlgorithm, false);
        // Write the digest value
        derWriter.putBytes(4, contentDigest, 0, contentDigest.length);
        // Close the DigestedData sequence
        derWriter.reset();
        // Close the DER output stream
        derOutput.close();
      }
    };
  }

  @Override
  protected OutputStream openContentStream(final ObjectIdentifier2 contentType) throws
      CMSException {
    // A second call with the same content type returns the existing stream. A different type
    // throws, because the header for the first type is already written.
    if (contentStream != null) {
      if (!contentType.equals(this.contentType)) {
        throw new CMSException(MessageUtils.builder(
            "Content stream was already retrieved for contentType ")
            .append(this.contentType.toString()).toString());
      }
      return contentStream;
    }
    this.contentType = contentType;
    // Begin DigestedData
    derWriter.putLong(16, -1L);
    // Write the version
    CmsVersion cmsVersion = contentType.equals(CmsUtil.DATA_OID)
      ? CmsVersion.V0
      : CmsVersion.V2;
    // Version 0 for the data content type, version 2 for any other type.
    cmsVersion.encodeTo(derWriter);
    // Write the digest-algorithm
    new AlgorithmIdentifier(digestEngine).toAsn1().writeDer(derWriter);
    // Write the encapContentInfo
    derWriter.putLong(16, -1L);
    // Write the econtent-type
    contentType.writeDer(derWriter);
    // Write the content, embedded with an explicit [0] tag if there is no separate content stream
    if (contentOutput == null) {
      derWriter.putLong(Asn1Util.contextTag(0), -1L);
      OutputStream writeStream;
      // Data content goes through an indefinite-length stream and other types through a
      // definite-length one. Both use tag 4, and this inner stream holds the close handle.
      if (contentType.equals(CmsUtil.DATA_OID)) {
        writeStream = new IndefiniteLengthStream(
            4,
            4,
            derWriter,
            createCloseHandle());
      } else {
        writeStream = new DefiniteLengthStream(
            4,
            4,
            derWriter,
            createCloseHandle());
      }

      // Embedded case: the DigestingStream gets no handle of its own, because the handle is
      // already attached to writeStream.
      contentStream = new DigestingStream(
          writeStream,
          digestAlgorithm,
          null,
          context);
    } else {
      contentStream = new DigestingStream(contentOutput, digestAlgorithm, createCloseHandle(),
          context);
    }
    return contentStream;
  }

  @Override
  public ContentType getType() {
    return ContentType.DIGESTED_DATA;
  }
}
