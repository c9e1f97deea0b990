package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Identical to ki$191; each call still returns a fresh, unshared instance.
 */
final class ki$196 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$e(context, list);
   }
}
