package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * The module argument is null, so the generator comes from the first device of the list that offers it.
 */
final class CreatorFactory200 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // Differs from CreatorFactory198 only by the 192 suffix in the generator name.
      return new SecureRandomImpl.ModuleGenerator("HMACDRBG192", context, null, list);
   }
}
