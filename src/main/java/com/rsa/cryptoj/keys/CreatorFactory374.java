/*
 * Returns a new Pbkdf2Sha512KeyFactory built from the context and list, ignoring params and
 * module.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory374 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new Pbkdf2Sha512KeyFactory(context, list);
   }
}
