package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory247 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Identical to ServiceFactory245; null goes in the middle slot, module is never forwarded.
      return new DesEdeSecretKeyFactory(context, null, list);
   }
}
