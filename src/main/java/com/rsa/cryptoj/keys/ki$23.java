package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * No arguments are used at all; each call returns a new instance.
 */
final class ki$23 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new mq();
   }
}
