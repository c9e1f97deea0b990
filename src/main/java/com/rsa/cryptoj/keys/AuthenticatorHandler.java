/*
 * Reads the authenticator control value as a UTF8String and stores its text on the ControlsSpec.
 * Any ASN.1 decoding error is turned into CertRequestException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.crmf.ControlsSpec;

final class AuthenticatorHandler
  implements ControlHandler
{
  @Override
  public void applyControl(AnyValue attributeValue, ControlsSpec controlsSpec, SecurityContext secCtx)
    throws CertRequestException
  {
    try
    {
      controlsSpec.setAuthenticator(Asn1Util.parseString(
              CharacterStringType.UTF8_STRING, attributeValue.toByteBuffer()).toString());
    }
    catch (Asn1Exception ae) {
      // The Asn1Exception is not attached as the cause of the thrown exception.
      throw new CertRequestException("Could not decode CRMF Authenticator Control");
    }
  }
}
