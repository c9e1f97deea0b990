package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * The second constructor argument is null; CreatorFactory204 builds the same type.
 */
final class CreatorFactory203 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new on$g(context, null, list);
   }
}
