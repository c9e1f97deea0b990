package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * The second constructor argument is always null here; the list goes third.
 */
final class ki$209 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$b(context, null, list);
   }
}
