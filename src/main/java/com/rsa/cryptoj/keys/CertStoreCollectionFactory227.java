package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.List;

/**
 * Creates an LdapCertStore from the given parameters; the module argument is not used.
 */
final class CertStoreCollectionFactory227 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) throws InvalidAlgorithmParameterException {
      // A non-CertStoreParameters params throws ClassCastException, while null passes the cast.
      // Unlike CertStoreFactory226, the list is also passed on.
      return new LdapCertStore((CertStoreParameters)params, context, list);
   }
}
