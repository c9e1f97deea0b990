/*
 * Returns a new PbeParameters made with no arguments, so every argument of create is ignored.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory27 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new PbeParameters();
   }
}
