package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Same construction as CreatorFactory207, with a null second argument.
 */
final class CreatorFactory208 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new on$a(context, null, list);
   }
}
