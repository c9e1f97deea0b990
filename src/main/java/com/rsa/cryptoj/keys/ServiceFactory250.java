package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory250 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Identical to ServiceFactory251; only context and list reach the new factory instance.
      return new PbeSecretKeyFactory(context, list);
   }
}
