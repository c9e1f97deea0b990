package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Factory entry; params and module are ignored, and the third argument is null.
 */
final class ki$2 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new mm$n(context, list, null);
   }
}
