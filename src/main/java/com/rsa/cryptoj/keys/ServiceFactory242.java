package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory242 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Identical to ServiceFactory241; null goes in the middle slot, module is never forwarded.
      return new AesSecretKeyFactory(context, null, list);
   }
}
