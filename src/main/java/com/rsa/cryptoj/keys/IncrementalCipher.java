/*
 * Base MAC engine for the HMAC family. Keys are wrapped under the name HMAC, and their algorithm
 * name must contain MAC.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.List;

public class IncrementalCipher extends MacEngine {
	
	public IncrementalCipher(String algName, SecurityContext factory, List candidates, CryptoModule module) {
		super(algName, factory, candidates, module);
	}

	@Override
	String getAlgName() {
		return "HMAC";
	}

  @Override
  void checkKey(Key key) throws InvalidKeyException {
    // The test is a case-insensitive substring match, so "HmacSHA256" passes and "AES" throws.
    if (!key.getAlgorithm().toUpperCase().contains("MAC")) {
      throw new InvalidKeyException(MacEngine.invalidKeyMessage);
    }
  }
}
