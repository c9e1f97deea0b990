/*
 * Poly1305 MAC engine on MacEngine. Keys are wrapped under the name POLY1305, and their algorithm
 * name must contain it.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.List;

public class Poly1305Mac extends MacEngine {
	private static final String algName2 = "POLY1305";

	public Poly1305Mac(SecurityContext factory, List candidates, CryptoModule module) {
		super("POLY1305", factory, candidates, module);
	}
	
	@Override
	String getAlgName() {
		return algName2;
	}

  @Override
  void checkKey(Key key) throws InvalidKeyException {
    // The test is case-insensitive, so a key algorithm of "Poly1305" passes.
    if (!key.getAlgorithm().toUpperCase().contains(algName2)) {
      throw new InvalidKeyException(MacEngine.invalidKeyMessage);
    }
  }
}
