/*
 * Each call returns a new Md2Digest built from the context, list and module; params goes unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory267 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new Md2Digest(context, list, module);
   }
}
