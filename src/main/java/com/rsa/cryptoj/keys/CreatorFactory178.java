/*
 * Each call returns a new DsaSignature named "SHA512-224/DSA" and "SHA512-224withDSA" over the
 * context and list, with null last; params and module unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory178 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new DsaSignature("SHA512-224/DSA", "SHA512-224withDSA", context, list, null);
   }
}
