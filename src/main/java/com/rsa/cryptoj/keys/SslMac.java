/*
 * Computes an SSL-style keyed hash with one provider digest. engineReset seeds the digest with the
 * key and then the inner pad, and updates add message bytes. engineDoFinal hashes that, then
 * hashes the key, the outer pad and the inner result, and seeds again. engineInit must run before
 * any update or final, since it stores the key and performs the first seeding.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.MessageDigest;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.List;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public class SslMac extends MacSpi {
	private final MessageDigest digest;
	private final byte[] innerPad;
	private final byte[] outerPad;
	private byte[] key;

	SslMac(String algorithmName, byte[] innerPad, byte[] outerPad,
			SecurityContext factory, List candidates) {
		digest = ModuleSelector.getMessageDigest(algorithmName, factory,
				candidates);
		this.innerPad = innerPad;
		this.outerPad = outerPad;
	}

	private void zeroize() {
		SensitiveDataWiper.clearSensitive(digest);
		SensitiveDataWiper.clear(key);
	}

	/**
	 * For example, fillBytes(0x36, 3) gives {0x36, 0x36, 0x36}.
	 */
	static byte[] fillBytes(byte b, int length) {
		byte[] padding = new byte[length];
		Arrays.fill(padding, b);
		return padding;
	}

	@Override
	protected byte[] engineDoFinal() {
		// Both passes use one digest: first the inner hash of key, inner pad and message, then the
		// outer hash of key, outer pad and that inner hash. The outer hash is written over the
		// same buffer.
		byte[] buffer = new byte[digest.getDigestSize()];
		digest.digest(buffer, 0);
		digest.update(key, 0, key.length);
		digest.update(outerPad, 0, outerPad.length);
		digest.update(buffer, 0, buffer.length);
		digest.digest(buffer, 0);
		engineReset();
		return buffer;
	}

	@Override
	protected int engineGetMacLength() {
		return digest.getDigestSize();
	}

	@Override
	protected void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		if (params instanceof ClearSignatureParams) {
			zeroize();
			return;
		}
		// Any spec other than ClearSignatureParams is rejected, so only null is accepted.
		if (params != null)
			throw new InvalidAlgorithmParameterException(
					"SslMac does not use parameters.");
		if (!(key instanceof SecretKey))
			throw new InvalidKeyException("Secret key expected.");
		// An empty or null encoding is rejected, so every later seeding has key bytes to feed.
		this.key = key.getEncoded();
		if (this.key == null || this.key.length == 0)
			throw new InvalidKeyException("Missing key data.");
		// Seeding here depends on the key assigned just above.
		engineReset();
	}

	@Override
	protected void engineReset() {
		// Reads the key field, so this needs a prior successful engineInit.
		digest.reset();
		digest.update(key, 0, key.length);
		digest.update(innerPad, 0, innerPad.length);
	}

	@Override
	protected void engineUpdate(byte b) {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	protected void engineUpdate(byte[] b, int offset, int len) {
		digest.update(b, offset, len);
	}
}
