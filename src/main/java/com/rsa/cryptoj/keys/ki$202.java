package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Same construction as ki$198; the second argument is null and the list goes third.
 */
final class ki$202 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$l(context, null, list);
   }
}
