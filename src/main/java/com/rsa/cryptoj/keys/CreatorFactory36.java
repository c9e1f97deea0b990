/*
 * Returns a new DhAlgorithmParameters built with no arguments, so every input to create is
 * ignored.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory36 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new DhAlgorithmParameters();
   }
}
