/*
 * Decodes the old-certificate-ID control into a general name and a serial number and records both
 * on the ControlsSpec. This is the reverse of the CertId that CrmfCodec.encodeControls writes.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.crmf.ControlsSpec;

import java.math.BigInteger;

final class OldCertIdHandler
  implements ControlHandler
{
  @Override
  public void applyControl(AnyValue attributeValue, ControlsSpec controlsSpec, SecurityContext secCtx)
    throws CertRequestException
  {
    try
    {
      Asn1Value certId = 
               Asn1Util.parse("CertId", attributeValue.toByteBuffer());
      // The name element is re-encoded so GeneralName can be built from bytes.
      GeneralName genName = new GeneralName(
              Asn1Util.encode(certId.elementAt(0)));
      BigInteger serialNumber = 
        ((Asn1Integer)certId.elementAt(1)).getBigInteger();

      controlsSpec.setOldCertID(genName, serialNumber);
    } catch (Asn1Exception ae) {
      throw new CertRequestException("Could not decode CRMF OldCert ID Control");
    }
  }
}
