/*
 * Casts params to CertStoreParameters and passes it, with context, list and module, to a new
 * DeviceCertStore; params of another type throws ClassCastException, while null passes the cast.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.List;

final class CreatorFactory308 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) throws InvalidAlgorithmParameterException {
      return new DeviceCertStore((CertStoreParameters)params, context, list, module);
   }
}
