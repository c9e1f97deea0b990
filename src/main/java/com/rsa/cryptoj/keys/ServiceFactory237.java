package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory237 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Identical to ServiceFactory238; null goes in the middle slot, module is never forwarded.
      return new Pbkdf2SecretKeyFactory(context, null, list);
   }
}
