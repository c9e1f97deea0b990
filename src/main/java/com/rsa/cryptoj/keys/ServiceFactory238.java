package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory238 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Identical to ServiceFactory237; null goes in the middle slot, module is never forwarded.
      return new Pbkdf2SecretKeyFactory(context, null, list);
   }
}
