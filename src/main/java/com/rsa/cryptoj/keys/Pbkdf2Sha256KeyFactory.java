/*
 * Fixes the PBKDF2 factory's digest to SHA256, so derivation uses KDF PBKDF2/SHA256.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha256KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha256KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA256", paramSecurityContext, paramList);
  }
}
