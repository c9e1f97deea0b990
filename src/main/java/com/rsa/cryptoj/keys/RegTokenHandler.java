/*
 * Reads the registration-token control value as a UTF8String and stores its text on the
 * ControlsSpec. ASN.1 decoding errors are reported as CertRequestException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.crmf.ControlsSpec;

final class RegTokenHandler
  implements ControlHandler
{
  @Override
  public void applyControl(AnyValue attributeValue, ControlsSpec controlsSpec, SecurityContext secCtx)
    throws CertRequestException
  {
    try
    {
      // Decoding matches the authenticator control; only the setter and the message differ.
      controlsSpec.setRegistrationToken(Asn1Util.parseString(
              CharacterStringType.UTF8_STRING, attributeValue.toByteBuffer()).toString());
    }
    catch (Asn1Exception ae) {
      throw new CertRequestException("Could not decode CRMF Registration Token Control");
    }
  }
}
