/*
 * Fixes the PBKDF2 factory's digest to SHA224, so derivation uses KDF PBKDF2/SHA224.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha224KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha224KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA224", paramSecurityContext, paramList);
  }
}
