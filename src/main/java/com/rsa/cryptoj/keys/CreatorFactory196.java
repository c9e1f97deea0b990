package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * Identical to CreatorFactory191; each call still returns a fresh, unshared instance.
 */
final class CreatorFactory196 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // The construction is the same as CreatorFactory191, with a null third argument.
      return new SecureRandomImpl.ModuleGenerator("FIPS186Random", context, null, list);
   }
}
