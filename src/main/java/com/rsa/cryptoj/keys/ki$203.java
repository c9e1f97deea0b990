package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * The second constructor argument is null; ki$204 builds the same type.
 */
final class ki$203 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$g(context, null, list);
   }
}
