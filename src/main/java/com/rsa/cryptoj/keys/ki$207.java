package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * The second constructor argument is null; ki$208 builds the same type.
 */
final class ki$207 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$a(context, null, list);
   }
}
