/*
 * Creates a CollectionCertStore from params, cast to CertStoreParameters, and the context; the
 * list and module go unused, and params of another type throws ClassCastException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.List;

final class CertStoreFactory226 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) throws InvalidAlgorithmParameterException {
      return new CollectionCertStore((CertStoreParameters)params, context);
   }
}
