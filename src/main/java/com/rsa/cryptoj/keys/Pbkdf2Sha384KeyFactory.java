/*
 * Fixes the PBKDF2 factory's digest to SHA384, so derivation uses KDF PBKDF2/SHA384.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pbkdf2Sha384KeyFactory
  extends Pbkdf2KeyFactory
{
  public Pbkdf2Sha384KeyFactory(SecurityContext paramSecurityContext, List paramList)
  {
    super("SHA384", paramSecurityContext, paramList);
  }
}
