/*
 * Immutable TLS RSA premaster parameters: a major and a minor version, each passed through
 * Checks.checkVersion, and an optional 48-byte encoded secret. The secret is copied in and out, so
 * later changes to either array do not reach the stored bytes.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.AlgorithmParameterSpec;

public class TlsRsaPremasterSecretParameterSpec implements AlgorithmParameterSpec {
	private final int majorVersion;
	private final int minorVersion;
	private final byte[] encodedSecret;

	public TlsRsaPremasterSecretParameterSpec(final int majorVersion, final int minorVersion, final byte[] encodedSecret) {
		this.majorVersion = Checks.checkVersion(majorVersion);
		this.minorVersion = Checks.checkVersion(minorVersion);
		// Null means no fixed secret, and the generator then creates a random one. Any non-null
		// length other than 48, including 0, throws IllegalArgumentException.
		if (encodedSecret != null) {
			if (encodedSecret.length != 48) {
				throw new IllegalArgumentException("Encoded secret is not exactly 48 bytes.");
			}
			this.encodedSecret = encodedSecret.clone();
		}
		else {
			this.encodedSecret = null;
		}
	}

	/**
	 * Equivalent to passing a null secret to the three-argument constructor.
	 */
	public TlsRsaPremasterSecretParameterSpec(final int majorVersion, final int minorVersion) {
		this.majorVersion = Checks.checkVersion(majorVersion);
		this.minorVersion = Checks.checkVersion(minorVersion);
		this.encodedSecret = null;
	}

	public int getMajorVersion() {
		return this.majorVersion;
	}

	public int getMinorVersion() {
		return this.minorVersion;
	}

	/**
	 * Returns a fresh copy on each call, or null when no secret was given.
	 */
	public byte[] getEncodedSecret() {
		return (this.encodedSecret == null) ? null : this.encodedSecret.clone();
	}

	private static final String lengthError = "Encoded secret is not exactly 48 bytes.";
}
