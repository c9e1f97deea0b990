/*
 * Casts params to CertStoreParameters and builds a CollectionCertStore from it and the context; a
 * non-null params of any other type throws ClassCastException, and list and module go unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.List;

final class ServiceFactory256 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) throws InvalidAlgorithmParameterException {
      return new CollectionCertStore((CertStoreParameters)params, context);
   }
}
