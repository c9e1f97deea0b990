package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Factory entry; params and module are ignored, and each call returns a new instance.
 */
final class ki$18 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new ol$c(context, list);
   }
}
