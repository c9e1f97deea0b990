/*
 * Casts params to CertStoreParameters and builds an LdapCertStore from it, the context and the
 * list; a non-null params of another type throws ClassCastException, and module goes unused.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.List;

final class ServiceFactory258 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) throws InvalidAlgorithmParameterException {
      return new LdapCertStore((CertStoreParameters)params, context, list);
   }
}
