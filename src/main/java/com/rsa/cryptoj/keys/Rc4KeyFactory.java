/*
 * RC4 secret-key factory with no PKCS #11 module. Its override makes engineTranslateKey accept raw
 * keys of 5 to 256 bytes, so a 4-byte key is refused.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.util.List;

public class Rc4KeyFactory
  extends AbstractSecretKeyFactory
{
  public Rc4KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("RC4", paramSecurityContext, paramList, null);
  }
  
  @Override
  protected void checkKeyLength(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {
    if ((paramArrayOfByte.length < 5) || (paramArrayOfByte.length > 256)) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }
}
