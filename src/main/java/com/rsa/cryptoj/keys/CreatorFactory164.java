/*
 * Each call builds a new RsaPssNoDigestSha512256Signature from only the context and list; the
 * params and module arguments are ignored.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

final class CreatorFactory164 implements SpiCreator {
   @Override
   public Object create(Object params, SecurityContext context, List list, CryptoModule module) {
      return new RsaPssNoDigestSha512256Signature(context, list);
   }
}
