package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.util.List;

/**
 * MD2 digest. The given module is used when it is non-null.
 */
public class Md2Digest extends DigestEngine {
  public Md2Digest(SecurityContext factory, List candidates, CryptoModule module) {
    super("MD2", factory, candidates, module);
  }
}
