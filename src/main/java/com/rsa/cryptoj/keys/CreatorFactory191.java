package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * This builds the same type as CreatorFactory192 through CreatorFactory197; the entries differ only in registration.
 */
final class CreatorFactory191 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // The third argument is null regardless of the module the caller passes.
      return new SecureRandomImpl.ModuleGenerator("FIPS186Random", context, null, list);
   }
}
