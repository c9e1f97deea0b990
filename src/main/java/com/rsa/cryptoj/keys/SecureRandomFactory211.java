package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class SecureRandomFactory211 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      try {
         // Loaded by reflection, so any failure, including access or instantiation errors, reaches
         // the catch.
         return Class.forName("sun.security.provider.SecureRandom").newInstance();
      } catch (Exception e) {
         // Fall back to the module's RNG when the JDK one is unavailable
         return new SecureRandomImpl.ModuleGenerator("RNG", context, null, list);
      }
   }
}
