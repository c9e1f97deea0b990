package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertStoreParameters;
import java.util.List;

final class ki$227 implements kk {
   @Override
   public Object a(Object params, ch context, List list, CryptoModule module) throws InvalidAlgorithmParameterException {
      // A non-CertStoreParameters params throws ClassCastException, while null passes the cast.
      // Unlike ki$226, the list is also passed on.
      return new fw((CertStoreParameters)params, context, list);
   }
}
