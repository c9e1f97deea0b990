/*
 * Adapts a provider MessageDigest to java.security.MessageDigest by forwarding each engine call to
 * one wrapped digest chosen at construction, so subclasses only supply the algorithm name. Clones
 * copy the wrapped digest so each copy hashes on its own. A shared marker array passed to the
 * offset form of digest wipes state instead of producing output.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.io.Serializable;
import java.security.MessageDigest;
import java.util.List;

public abstract class DigestEngine extends MessageDigest implements Serializable, Cloneable {
	/**
	 * Compared by reference in engineDigest, so only this exact array triggers the wipe and a
	 * return of 0. Any other one-byte array is digested normally.
	 */
	public static final byte[] resetMarker = new byte[1];
	private com.rsa.crypto.MessageDigest digest;

	/**
	 * Creates the digest for the given algorithm name, taken from the module if one is given.
	 */
	protected DigestEngine(String algorithmName, 
		    SecurityContext factory, List candidates, CryptoModule module) {
		super(algorithmName);
		if (module != null)
			digest = module.newMessageDigest(algorithmName);
		else
			digest = ModuleSelector.getMessageDigest(algorithmName, factory, candidates);
	}
	
	public int getStrength() {
	  return ObjectIdentifiers.strengthOf(digest.getAlg(), digest.getDigestSize());
	}
	
	public int digestTo(byte[] src, int srcLen, byte[] roi, int roiLen) {
    int fixedLen = digest.getDigestSize();
    return ObjectIdentifiers.digestTo(digest.getAlg(), src, srcLen, fixedLen, roi, roiLen);
  }

	public void clearSensitive() {
		digest.clearSensitiveData();
	}

	@Override
	public Object clone() {
		DigestEngine clone;
		try {
			clone = (DigestEngine) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
		// Without this copy, the clone and the original would feed one underlying digest and
		// corrupt each other's results.
		clone.digest = (com.rsa.crypto.MessageDigest) digest.clone();
		return clone;
	}

	@Override
	protected int engineDigest(byte[] buffer, int offset, int length) {
		if (buffer == resetMarker) {
			SensitiveDataWiper.clearSensitive(digest);
			return 0;
		}
		return digest.digest(buffer, offset, length);
	}

	@Override
	public byte[] engineDigest() {
		// The output array is sized from the wrapped digest, so it always matches
		// engineGetDigestLength.
		byte[] res = new byte[digest.getDigestSize()];
		digest.digest(res, 0);
		return res;
	}

	@Override
	protected int engineGetDigestLength() {
		return digest.getDigestSize();
	}

	@Override
	public void engineReset() {
		digest.reset();
	}

	@Override
	public void engineUpdate(byte b) {
		byte[] bytes = { b };
		digest.update(bytes, 0, 1);
	}

	@Override
	public void engineUpdate(byte[] b, int offset, int len) {
		digest.update(b, offset, len);
	}
}
