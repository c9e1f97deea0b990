/*
 * Turns the protocol-encryption-key control into a PublicKey on the ControlsSpec. The value is
 * parsed as SubjectPublicKeyInfo, and the key is built through PublicKeyInfo with the caller's
 * security context.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.CertRequestException;
import com.rsa.jsafe.cert.crmf.ControlsSpec;

import java.security.GeneralSecurityException;

final class ProtocolKeyHandler
  implements ControlHandler
{
  @Override
  public void applyControl(AnyValue attributeValue, ControlsSpec controlsSpec, SecurityContext secCtx)
    throws CertRequestException
  {
    try
    {
      Asn1Value spki = 
               Asn1Util.parse("SubjectPublicKeyInfo", attributeValue.toByteBuffer());

      PublicKeyInfo pki = new PublicKeyInfo(spki, secCtx, 
        CipherProvider.allowed);
      controlsSpec.setProtocolEncryptionKey(pki.getPublicKey());
    } catch (Asn1Exception ae) {
      throw new CertRequestException("Could not decode CRMF Protocol Encryption Key Control");
    }
    catch (GeneralSecurityException gse) {
      throw new CertRequestException("Could not construct Protocol Encryption Key Control", gse);
    }
  }
}
