package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * This builds the same type as ki$192 through ki$197; the entries differ only in registration.
 */
final class ki$191 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) {
      return new on$e(context, list);
   }
}
