/*
 * Returns a new HmacSha1KeyGenerator from the context, list and the given module; params goes
 * unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory297 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new HmacSha1KeyGenerator(context, list, module);
   }
}
