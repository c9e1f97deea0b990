package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Only params is ignored here; the module is passed on to the new instance.
 */
final class ServiceFactory179 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new DsaKeyPairGenerator(context, list, module);
   }
}
