/*
 * Fixes the PBKDF2 factory's digest to SHA512-256, so derivation uses KDF PBKDF2/SHA512-256.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha512_256KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha512_256KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA512-256", paramSecurityContext, paramList);
  }
}
