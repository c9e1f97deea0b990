package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class ServiceFactory251 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      // The module argument is null, so the generator comes from the first device of the list that offers it.
      return new SecureRandomImpl.ModuleGenerator("FIPS186Random", context, null, list);
   }
}
