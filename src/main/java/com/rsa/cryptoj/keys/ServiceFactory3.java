/*
 * Returns a new SssKeyFactory from the context and list, passing null where the given module could
 * go.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory3 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new SssKeyFactory(context, list, null);
   }
}
