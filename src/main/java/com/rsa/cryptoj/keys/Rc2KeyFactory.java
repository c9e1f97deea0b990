/*
 * RC2 secret-key factory with no PKCS #11 module. Its override makes engineTranslateKey accept raw
 * keys of 1 to 16 bytes, so a 17-byte key is refused.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.util.List;

public class Rc2KeyFactory
  extends AbstractSecretKeyFactory
{
  public Rc2KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("RC2", paramSecurityContext, paramList, null);
  }
  
  @Override
  protected void checkKeyLength(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {
    if ((paramArrayOfByte.length < 1) || (paramArrayOfByte.length > 16)) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }
}
