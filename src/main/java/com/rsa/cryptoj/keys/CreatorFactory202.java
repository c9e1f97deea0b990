package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Same construction as CreatorFactory198; the second argument is null and the list goes third.
 */
final class CreatorFactory202 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new on$l(context, null, list);
   }
}
