/*
 * Fixes the PBKDF2 factory's digest to SHA512-224, so derivation uses KDF PBKDF2/SHA512-224.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha512_224KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha512_224KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA512-224", paramSecurityContext, paramList);
  }
}
