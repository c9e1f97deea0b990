/*
 * Each call returns a new Pkcs12KeyStore built from the context and list; params and module go
 * unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory253 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new Pkcs12KeyStore(context, list);
   }
}
