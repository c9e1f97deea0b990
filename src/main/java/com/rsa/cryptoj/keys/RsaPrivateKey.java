package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

class RsaPrivateKey extends AbstractPrivateKey implements RSAPrivateKey {
	RsaPrivateKey(PrivateKey key, String algName, CryptoModule module) {
		super(key, algName, module);
	}

	/**
	 * @return an empty array.
	 */
	public byte[] getEncoded() {
		return new byte[0];
	}

	/**
	 * @return the modulus of this key, or {@code null} if CRT
	 * parameters are not used.
	 */
	public BigInteger getModulus() {
		// The modulus is read only when CRT information is present; otherwise this returns null.
		com.rsa.crypto.RSAPrivateKey u = (com.rsa.crypto.RSAPrivateKey) key;
		if (u.hasCRTInfo()) {
			return new BigInteger(1, ((com.rsa.crypto.RSAPrivateKey) key).getN()
			    .toOctetString());
		}
		else {
			return null;
		}
	}

	/**
	 * @return the private exponent.
	 */
	public BigInteger getPrivateExponent() {
		// The magnitude is built with signum 1, so the octet string is read as an unsigned
		// big-endian value.
		return new BigInteger(1, ((com.rsa.crypto.RSAPrivateKey) key).getD()
		    .toOctetString());
	}
}
