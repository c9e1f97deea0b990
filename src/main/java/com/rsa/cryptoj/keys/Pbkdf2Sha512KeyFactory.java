/*
 * Fixes the PBKDF2 factory's digest to SHA512, so derivation uses KDF PBKDF2/SHA512.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha512KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha512KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA512", paramSecurityContext, paramList);
  }
}
