/*
 * Builds a new RsaCipher with PKCS1V2OAEPPad padding and the SHA512-224 digest for the given
 * context and providers.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory85 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new RsaCipher("PKCS1V2OAEPPad", "SHA512-224", context, list);
   }
}
