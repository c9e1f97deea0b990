package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Same construction as CreatorFactory203, with a null second argument.
 */
final class CreatorFactory204 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new on$g(context, null, list);
   }
}
