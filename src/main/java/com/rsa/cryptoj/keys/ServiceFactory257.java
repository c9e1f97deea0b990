/*
 * Returns a new HmacMd5KeyGenerator from the context and list, passing null rather than the given
 * module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory257 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new HmacMd5KeyGenerator(context, list, null);
   }
}
