package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Factory entry; params and module are ignored, and the third argument is null.
 */
final class ServiceFactory201 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new AesKeyGenerator(context, list, null);
   }
}
