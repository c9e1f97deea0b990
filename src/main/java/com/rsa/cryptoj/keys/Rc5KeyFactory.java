/*
 * RC5 secret-key factory with no PKCS #11 module. Its override caps translated raw keys at 16
 * bytes; this check sets no lower bound, so a zero-length key passes it.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.util.List;

public class Rc5KeyFactory
  extends AbstractSecretKeyFactory
{
  public Rc5KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("RC5", paramSecurityContext, paramList, null);
  }
  
  @Override
  protected void checkKeyLength(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {
    if (paramArrayOfByte.length > 16) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }
}
