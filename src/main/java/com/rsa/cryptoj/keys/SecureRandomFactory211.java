package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class SecureRandomFactory211 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      try {
         // Loaded by reflection, so any failure, including access or instantiation errors, reaches
         // the catch. Context and list are unused on both paths.
         return Class.forName("sun.security.provider.SecureRandom").newInstance();
      } catch (Exception e) {
         // Fall back to the built-in implementation when the JDK one is unavailable
         return new on$n();
      }
   }
}
