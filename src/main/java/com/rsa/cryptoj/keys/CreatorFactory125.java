/*
 * Returns a new PbeHmacSha512Pkcs12 built from the context and list; the params and module
 * arguments are ignored.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory125 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new PbeHmacSha512Pkcs12(context, list);
   }
}
