package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;
import java.security.Key;
import java.util.List;

/**
 * CMAC engine. A key passes only if its algorithm name contains "CMAC" in any case.
 */
public class CmacMac extends MacEngine {
	/**
	 * Serves both as the reported name and as the text a key's algorithm must contain.
	 */
	private static final String algName2 = "CMAC";

	public CmacMac(SecurityContext factory, List candidates) {
		super("CMAC", factory, candidates, null);
	}

	@Override
	String getAlgName() {
		return algName2;
	}

  @Override
  void checkKey(Key key) throws InvalidKeyException {
    // Upper-casing first lets "cmac", "CMAC" or "AesCmac" all pass; a key with no "CMAC" in its
    // name is rejected.
    if (!key.getAlgorithm().toUpperCase().contains(algName2)) {
      throw new InvalidKeyException(MacEngine.invalidKeyMessage);
    }
  }
}
