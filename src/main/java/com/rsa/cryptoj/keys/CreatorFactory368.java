/*
 * Returns a new PbeHmacSha512Aes128KeyFactory built from the context and list; the params and
 * module go unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory368 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new PbeHmacSha512Aes128KeyFactory(context, list);
   }
}
