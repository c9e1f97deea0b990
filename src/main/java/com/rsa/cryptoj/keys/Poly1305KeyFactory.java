/*
 * Poly1305 secret-key factory whose only override makes engineTranslateKey accept raw keys of
 * exactly 32 bytes. Generation and spec export come from the base, including its PKCS #11 route
 * through the module passed in.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.util.List;

/**
 * A null array or any length other than 32, e.g. a 16-byte key, is refused.
 */
public class Poly1305KeyFactory
  extends AbstractSecretKeyFactory
{
  public Poly1305KeyFactory(SecurityContext paramSecurityContext, List paramList, CryptoModule paramCryptoModule)
  {
    super("Poly1305", paramSecurityContext, paramList, paramCryptoModule);
  }
  
  @Override
  protected void checkKeyLength(byte[] paramArrayOfByte)
    throws InvalidKeyException
  {
    if ((paramArrayOfByte == null) || (paramArrayOfByte.length != 32)) {
      throw new InvalidKeyException("The specified key is invalid.");
    }
  }
}
