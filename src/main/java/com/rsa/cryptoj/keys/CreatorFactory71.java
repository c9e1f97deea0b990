/*
 * Builds a new PbeRc2Cbc128Alt over the given security context and provider list on each call.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory71 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new PbeRc2Cbc128Alt(context, list);
   }
}
