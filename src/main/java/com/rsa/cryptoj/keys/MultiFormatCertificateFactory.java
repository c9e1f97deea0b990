/*
 * Acts as a JCA certificate factory for certificates, CRLs and certification paths, read as raw
 * DER or as PEM text. The single-item methods peek at the first byte. A SEQUENCE tag sends the
 * bytes through the BER reader; any other byte, or a failed BER read, rewinds to the mark and
 * decodes the data as PEM. The collection methods call the single-item method while bytes remain.
 * If the very first item fails, they rewind and read a PKCS #7 signed-data bundle instead. Streams
 * without mark support are wrapped in a BufferedInputStream, because every fallback depends on
 * mark and reset.
 */
package com.rsa.cryptoj.keys;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactorySpi;
import java.security.cert.CertificateParsingException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class MultiFormatCertificateFactory extends CertificateFactorySpi {
   private static final String GENERATE_ERROR_MESSAGE = "Could not generate certificate: ";
   private static final String PATH_DECODE_ERROR_MESSAGE = "Could not decode certificate path.";
   private static final String PKCS7_ENCODING = "PKCS7";
   private static final String PKI_PATH_ENCODING = "PkiPath";
   private static final String PEM_ENCODING = "PEM";
   /**
    * Matches the 8192 literal used below as the buffer size and the mark limit, so both must
    * change together.
    */
   private static final int BUFFER_SIZE2 = 8192;
   /**
    * Holds the three path encodings in the order engineGetCertPathEncodings reports them; it is
    * filled in the static block.
    */
   private static final Collection SUPPORTED_ENCODINGS;
   /**
    * The context and options are passed unchanged to every certificate and CRL parser call.
    */
   private final SecurityContext context;
   private final List options;

   public MultiFormatCertificateFactory(SecurityContext context, List options) {
      this.context = context;
      this.options = options;
   }

   /**
    * Requires a mark set at the start of the item; it rewinds there and unwraps PEM to DER before
    * parsing. A PEM failure appends errorConstant to the message, an ASN.1 error is attached as
    * the cause, and an I/O error contributes its message.
    */
   private X509CertImpl decodeCertificate(InputStream inputStream, String errorConstant) throws CertificateException {
      try {
         inputStream.reset();
         byte[] derBytes = PemReader.readDer(inputStream);
         return CertificateParser.parseCached(this.context, this.options, ByteBuffer.wrap(derBytes));
      } catch (PemReader.DecodeFailure decodeFailure) {
         throw new CertificateParsingException(support.text.format.util.MessageUtils.concat("Could not generate certificate: ", errorConstant));
      } catch (Asn1Exception asn1Exception) {
         throw new CertificateParsingException(
            support.text.format.util.MessageUtils.withCause(asn1Exception, support.text.format.util.MessageUtils.builder("Could not generate certificate: "))
         );
      } catch (IOException ioException) {
         throw new CertificateParsingException(
            support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(ioException.getMessage()).toString()
         );
      }
   }

   /**
    * Decodes a ContentInfo with the Pkcs7CertsCRLs definition. A content type other than signed
    * data, a missing content field or a missing certificates field each give an empty list, not an
    * error.
    */
   private List decodePkcs7Certificates(InputStream stream) throws IOException, CertificateException {
      Asn1Value asn1Value = Asn1Util.decode("Pkcs7CertsCRLs", stream);
      if (!asn1Value.withName("contentType").equals(ObjectIdentifier.PKCS7_SIGNED_DATA.toAsn1Value())) {
         return new ArrayList();
      } else {
         asn1Value = asn1Value.withName("content");
         if (asn1Value == null) {
            return new ArrayList();
         } else {
            asn1Value = asn1Value.withName("certificates");
            if (asn1Value == null) {
               return new ArrayList();
            } else {
               ArrayList certificateList = new ArrayList();

               for (int i = 0; i < asn1Value.size(); i++) {
                  // Elements are declared ANY, so each one keeps its full encoding and is parsed
                  // on its own.
                  AnyValue anyValue = (AnyValue)asn1Value.elementAt(i);
                  byte[] encoded = anyValue.getEncoded();
                  certificateList.add(CertificateParser.parseCached(this.context, this.options, ByteBuffer.wrap(encoded)));
               }

               return certificateList;
            }
         }
      }
   }

   /**
    * Follows the same rewind, PEM-unwrap and error mapping as decodeCertificate, but builds a CRL.
    */
   private CrlImpl decodeCrl(InputStream inputStream, String errorConstant) throws CRLException {
      try {
         inputStream.reset();
         byte[] derBytes = PemReader.readDer(inputStream);
         return CrlFactory.create(this.context, this.options, ByteBuffer.wrap(derBytes));
      } catch (PemReader.DecodeFailure decodeFailure) {
         throw new CRLException(support.text.format.util.MessageUtils.concat("Could not generate certificate: ", errorConstant));
      } catch (Asn1Exception asn1Exception) {
         throw new CRLException(
            support.text.format.util.MessageUtils.withCause(asn1Exception, support.text.format.util.MessageUtils.builder("Could not generate certificate: "))
         );
      } catch (IOException ioException) {
         throw new CRLException(
            support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(ioException.getMessage()).toString()
         );
      }
   }

   /**
    * Mirrors decodePkcs7Certificates but reads the optional crls field, tagged [1], and returns an
    * empty list in the same cases.
    */
   private List decodePkcs7Crls(InputStream stream) throws IOException, CRLException {
      Asn1Value asn1Value = Asn1Util.decode("Pkcs7CertsCRLs", stream);
      if (!asn1Value.withName("contentType").equals(ObjectIdentifier.PKCS7_SIGNED_DATA.toAsn1Value())) {
         return new ArrayList();
      } else {
         asn1Value = asn1Value.withName("content");
         if (asn1Value == null) {
            return new ArrayList();
         } else {
            asn1Value = asn1Value.withName("crls");
            if (asn1Value == null) {
               return new ArrayList();
            } else {
               ArrayList crlList = new ArrayList();

               for (int i = 0; i < asn1Value.size(); i++) {
                  AnyValue anyValue = (AnyValue)asn1Value.elementAt(i);
                  crlList.add(CrlFactory.create(this.context, this.options, ByteBuffer.wrap(anyValue.getEncoded())));
               }

               return crlList;
            }
         }
      }
   }

   /**
    * Reads one byte and resets, so the position does not change. Its own mark replaces any earlier
    * mark at this same spot. A PEM file starts with '-' (45) and gives false, and an empty stream
    * reads -1, which also gives false.
    */
   private boolean looksLikeDer(InputStream stream) throws IOException {
      stream.mark(8192);
      int chunkSize = stream.read();
      stream.reset();
      // 0x30 is the DER tag of a SEQUENCE
      return chunkSize == 48;
   }

   @Override
   public CRL engineGenerateCRL(InputStream inputStream) throws CRLException {
      InputStream bufferedStream;
      // Wrapping is needed because both the DER probe and the PEM fallback reset the stream.
      if (!inputStream.markSupported()) {
         bufferedStream = new BufferedInputStream(inputStream, 8192);
      } else {
         bufferedStream = inputStream;
      }

      CrlImpl crl;
      try {
         // Marks the start of this item so the PEM fallback in decodeCrl can rewind to it.
         bufferedStream.mark(8192);
         boolean skipTrailing = true;
         BerInputStream berStream;
         // DER is tried only when the first byte is a SEQUENCE tag and the BER reader finds a
         // value; otherwise the stream is treated as PEM.
         if (!this.looksLikeDer(bufferedStream) || !(berStream = BerInputStream.fromStream(bufferedStream)).nextValue()) {
            crl = this.decodeCrl(bufferedStream, "Invalid CRL encoding.");
         } else {
            AnyValue anyValue = (AnyValue)Asn1Util.readValue(AnyTag.INSTANCE, berStream);
            crl = CrlFactory.create(this.context, this.options, anyValue.toByteBuffer());
            skipTrailing = false;
         }

         // Only the PEM path skips trailing text, so a caller looping over the stream starts at
         // the next block. The DER path has already consumed exactly one value.
         if (skipTrailing) {
            PemReader.skipToNext(bufferedStream);
         }
      } catch (Asn1Exception asn1Exception) {
         // A malformed DER value falls back to PEM decoding from the mark, passing the ASN.1
         // message as the error detail.
         crl = this.decodeCrl(bufferedStream, asn1Exception.getMessage());

         try {
            PemReader.skipToNext(inputStream);
         } catch (IOException ignored) {
         }
      } catch (IOException ioException) {
         throw new CRLException(
            support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(ioException.getMessage()).toString()
         );
      }

      return crl;
   }

   /**
    * Reads CRLs one after another while available() reports bytes, so an empty stream gives an
    * empty list.
    */
   @Override
   public Collection engineGenerateCRLs(InputStream inputStream) throws CRLException {
      if (!inputStream.markSupported()) {
         inputStream = new BufferedInputStream(inputStream, 8192);
      }

      // The first engineGenerateCRL call sets its own mark at this same position, so reset in the
      // fallback still returns to the very start.
      inputStream.mark(8192);
      boolean anyParsed = false;

      try {
         ArrayList crlList = new ArrayList();

         while (inputStream.available() > 0) {
            crlList.add(this.engineGenerateCRL(inputStream));
            anyParsed = true;
         }

         return crlList;
      } catch (CRLException crlException) {
         // Once one item has parsed, a later failure is a real error and not a sign of a PKCS #7
         // bundle.
         if (anyParsed) {
            throw crlException;
         }

         try {
            inputStream.reset();
            // A DER bundle is decoded in place; otherwise the single PEM block is unwrapped to DER
            // first.
            return this.looksLikeDer(inputStream)
               ? this.decodePkcs7Crls(inputStream)
               : this.decodePkcs7Crls(new ByteArrayInputStream(PemReader.readDer(inputStream)));
         } catch (PemReader.DecodeFailure decodeFailure) {
            throw new CRLException(support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(decodeFailure.getMessage()).toString());
         } catch (Asn1Exception asn1Exception) {
            throw new CRLException(support.text.format.util.MessageUtils.withCause(asn1Exception, support.text.format.util.MessageUtils.builder("Could not generate certificate: ")));
         } catch (IOException ioException) {
            throw new CRLException(support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(ioException.getMessage()).toString());
         }
      } catch (IOException ioException) {
         throw new CRLException(support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(ioException.getMessage()).toString());
      }
   }

   @Override
   public CertPath engineGenerateCertPath(InputStream inputStream) throws CertificateException {
      // With no encoding named, the input is read as PkiPath.
      return this.engineGenerateCertPath(inputStream, "PkiPath");
   }

   @Override
   public CertPath engineGenerateCertPath(InputStream inputStream, String encodingType) throws CertificateException {
      InputStream bufferedStream;
      if (!inputStream.markSupported()) {
         bufferedStream = new BufferedInputStream(inputStream, 8192);
      } else {
         bufferedStream = inputStream;
      }

      // The encoding name must match exactly: the comparison is case-sensitive, so "pem" goes to
      // the unsupported branch.
      if (encodingType.equals("PkiPath")) {
         try {
            return new CertificatePath(this.context, this.options, bufferedStream);
         } catch (IOException ioException) {
            throw new CertificateException("Could not decode certificate path.");
         } catch (Asn1Exception asn1Exception) {
            throw new CertificateException("Could not decode certificate path.");
         }
      } else if (encodingType.equals("PKCS7")) {
         try {
            List certificates = this.decodePkcs7Certificates(inputStream);
            return new CertificatePath(certificates);
         } catch (IOException ioException) {
            throw new CertificateException("Could not decode certificate path.");
         } catch (Asn1Exception asn1Exception) {
            throw new CertificateException("Could not decode certificate path.");
         }
      } else if (encodingType.equals("PEM")) {
         try {
            // Each pass unwraps one PEM block, skips to the next block, then parses the DER. The
            // loop ends when available() returns zero, so an empty stream gives an empty path.
            ArrayList certificateList = new ArrayList();

            while (bufferedStream.available() > 0) {
               byte[] derData = PemReader.readDer(bufferedStream);
               PemReader.skipToNext(bufferedStream);
               certificateList.add(CertificateParser.parseCached(this.context, this.options, ByteBuffer.wrap(derData)));
            }

            return new CertificatePath(certificateList);
         } catch (IOException ioException) {
            throw new CertificateException("Could not decode certificate path.");
         } catch (PemReader.DecodeFailure decodeFailure) {
            throw new CertificateException("Could not decode certificate path.");
         }
      } else {
         throw new CertificateException(support.text.format.util.MessageUtils.concat("Unsupported encoding: ", encodingType));
      }
   }

   @Override
   public CertPath engineGenerateCertPath(List certificates) throws CertificateException {
      return new CertificatePath(certificates);
   }

   @Override
   public Certificate engineGenerateCertificate(InputStream inputStream) throws CertificateException {
      InputStream bufferedStream;
      if (!inputStream.markSupported()) {
         bufferedStream = new BufferedInputStream(inputStream, 8192);
      } else {
         bufferedStream = inputStream;
      }

      X509CertImpl certificate;
      try {
         // Marks the start of this item so decodeCertificate can rewind to it.
         bufferedStream.mark(8192);
         boolean skipTrailing = true;
         BerInputStream berStream;
         if (!this.looksLikeDer(bufferedStream) || !(berStream = BerInputStream.fromStream(bufferedStream)).nextValue()) {
            certificate = this.decodeCertificate(bufferedStream, "Invalid certificate encoding.");
         } else {
            AnyValue anyValue = (AnyValue)Asn1Util.readValue(AnyTag.INSTANCE, berStream);
            certificate = CertificateParser.parseCached(this.context, this.options, anyValue.toByteBuffer());
            skipTrailing = false;
         }

         if (skipTrailing) {
            PemReader.skipToNext(bufferedStream);
         }
      } catch (Asn1Exception asn1Exception) {
         // A malformed DER value falls back to PEM decoding, passing the ASN.1 message as the
         // error detail.
         certificate = this.decodeCertificate(bufferedStream, asn1Exception.getMessage());

         try {
            PemReader.skipToNext(inputStream);
         } catch (IOException ignored) {
         }
      } catch (IOException ioException) {
         throw new CertificateException(
            support.text.format.util.MessageUtils.builder("Could not generate certificate: ").append(ioException.getMessage()).toString()
         );
      }

      return certificate;
   }

   @Override
   public Collection engineGenerateCertificates(InputStream inputStream) throws CertificateException {
      if (!inputStream.markSupported()) {
         inputStream = new BufferedInputStream(inputStream, 8192);
      }

      inputStream.mark(8192);
      boolean anyParsed = false;

      try {
         ArrayList certificateList = new ArrayList();

         while (inputStream.available() > 0) {
            certificateList.add(this.engineGenerateCertificate(inputStream));
            anyParsed = true;
         }

         return certificateList;
      } catch (CertificateException certificateException) {
         // Rethrows only after at least one certificate has parsed; a failure on the first item
         // leads to the PKCS #7 attempt.
         if (anyParsed) {
            throw certificateException;
         } else {
            try {
               inputStream.reset();
               return this.looksLikeDer(inputStream)
                  ? this.decodePkcs7Certificates(inputStream)
                  : this.decodePkcs7Certificates(new ByteArrayInputStream(PemReader.readDer(inputStream)));
            } catch (PemReader.DecodeFailure decodeFailure) {
               throw new CertificateException("Could not generate certificate: ");
            } catch (Asn1Exception asn1Exception) {
               throw new CertificateException("Could not generate certificate: ");
            } catch (IOException ioException) {
               throw new CertificateException("Could not generate certificate: ");
            }
         }
      } catch (IOException ioException) {
         throw new CertificateException("Could not generate certificate: ");
      }
   }

   @Override
   public Iterator engineGetCertPathEncodings() {
      return SUPPORTED_ENCODINGS.iterator();
   }

   static {
      // Fixed capacity 3 matches the three encodings added next.
      List encodings = new ArrayList(3);
      encodings.add("PkiPath");
      encodings.add("PKCS7");
      encodings.add("PEM");
      SUPPORTED_ENCODINGS = Collections.unmodifiableCollection(encodings);
      StringBuffer definition = new StringBuffer();
      // Parses the Pkcs7CertsCRLs definition into the shared type registry, and the decode helpers
      // refer to it by that name. Class initialization runs this block before any instance method.
      definition.append("Pkcs7CertsCRLs ::= SEQUENCE {");
      definition.append("contentType OBJECT IDENTIFIER, ");
      definition.append("content [0] EXPLICIT SEQUENCE {");
      definition.append("version Version, ");
      definition.append("digestAlgorithms  SET OF AlgorithmIdentifier,");
      definition.append("contentInfo       SEQUENCE { type OBJECT IDENTIFIER, content [0] ANY OPTIONAL},");
      // Both sets are optional, which is why the helpers check certificates and crls for null.
      definition.append("certificates      [0] IMPLICIT SET OF ANY OPTIONAL,");
      definition.append("crls              [1] IMPLICIT SET OF ANY OPTIONAL,");
      definition.append("signerInfos       SET OF ANY } }");
      TypeParser.parse(TypeRegistry.INSTANCE, definition);
   }
}
