package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Only params is ignored here; the module is passed on to the new instance.
 */
final class ki$179 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new kw(context, list, module);
   }
}
