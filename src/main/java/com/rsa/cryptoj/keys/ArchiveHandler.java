/*
 * Decodes the archive-options control value of a certificate request into one of four
 * ArchiveOptions kinds and stores it on the ControlsSpec. The value is parsed as a choice, and the
 * tag number of the chosen alternative picks the kind. For tag 0, a second, inner tag separates
 * the enveloped form from the legacy EncryptedValue form, which CrmfCodec decodes. ASN.1 decoding
 * failures are reported as CertRequestException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKey;
import com.rsa.jsafe.cert.crmf.ArchiveEncryptedKeyLegacy;
import com.rsa.jsafe.cert.crmf.ArchiveFromParameters;
import com.rsa.jsafe.cert.crmf.ArchiveGeneratedPrivKey;
import com.rsa.jsafe.cert.crmf.ArchiveOptions;
import com.rsa.jsafe.cert.crmf.ControlsSpec;
import com.rsa.jsafe.cert.crmf.EncryptedValue;

import java.nio.ByteBuffer;

final class ArchiveHandler
  implements ControlHandler
{
  @Override
  public void applyControl(AnyValue attributeValue, ControlsSpec controlsSpec, SecurityContext secCtx)
    throws CertRequestException
  {
    try
    {
      ArchiveOptions archiveOptions = null;

      ByteBuffer valueBuf = attributeValue.toByteBuffer();
      Asn1Value archivePossibilities = 
               Asn1Util.parse("PKIArchiveOptions", valueBuf);

      // Tag number of the chosen alternative: 0 is an encrypted key and 1 is key generation
      // parameters. Every other value is taken as the boolean form.
      int choiceTag = Asn1Util.tagNumber(archivePossibilities.getTagValue().getTag());

      if (choiceTag == 0)
      {
        // Within tag 0, an inner tag number of 0 selects the enveloped-data form, and any other
        // inner tag falls to the legacy EncryptedValue form.
        if (Asn1Util.tagNumber(archivePossibilities.getTagValue().getImplicitTag()) == 0)
        {
          // Strip both context tags and re-wrap the content as a plain SEQUENCE.
          valueBuf.rewind();

          // The parse consumed the buffer, so it is rewound before the outer header is skipped.
          // The new buffer is sized from what remains, which is the inner header plus its content.
          Asn1Util.skipHeader(valueBuf);

          ByteBuffer buf = ByteBuffer.allocate(valueBuf.remaining());
          Asn1Util.skipHeader(valueBuf);
          // Writes a constructed universal tag 16 (SEQUENCE) header whose length is the content
          // left after the inner header.
          Asn1Util.writeHeader(true, 16, valueBuf.remaining(), buf);

          // Copying drains valueBuf into buf, and buf is rewound so the byte array is filled from
          // the start.
          buf.put(valueBuf);
          buf.rewind();

          byte[] bytes = new byte[buf.remaining()];
          buf.get(bytes);

          archiveOptions = new ArchiveEncryptedKey(bytes);
        }
        else {
          EncryptedValue encryptedValue = 
             CrmfCodec.decodeEncryptedValue(archivePossibilities);
          archiveOptions = new ArchiveEncryptedKeyLegacy(encryptedValue);
        }
      }
      else
      {
        archiveOptions = choiceTag == 1 ? 
                   new ArchiveFromParameters(((Asn1OctetString)archivePossibilities).getOctets()) : 
                   new ArchiveGeneratedPrivKey(((BooleanValue)archivePossibilities).getBoolean());
      }

      controlsSpec.setArchiveOptions(archiveOptions);
    } catch (Asn1Exception ae) {
      throw new CertRequestException("Could not decode CRMF Archive Control.");
    }
  }
}
