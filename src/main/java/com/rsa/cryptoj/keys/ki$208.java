package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Same construction as ki$207, with a null second argument.
 */
final class ki$208 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$a(context, null, list);
   }
}
