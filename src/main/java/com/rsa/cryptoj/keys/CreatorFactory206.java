package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * The second constructor argument is always null here; the list goes third.
 */
final class CreatorFactory206 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new on$i(context, null, list);
   }
}
