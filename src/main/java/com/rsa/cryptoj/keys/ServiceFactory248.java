package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory248 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Null fills the second constructor argument; params and module are ignored on each call.
      return new DesSecretKeyFactory(context, null, list);
   }
}
