/*
 * Fixes the PBKDF2 factory's digest to SHA1, so derivation uses KDF PBKDF2/SHA1.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha1KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha1KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA1", paramSecurityContext, paramList);
  }
}
