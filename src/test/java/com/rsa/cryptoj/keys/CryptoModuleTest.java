/*
 * Checks the library's crypto module against the JDK as a reference. It compares a SHA-512/256
 * digest made through the library's digest class, SHA-256 made through providers built for the two
 * FIPS-mode contexts, and the failure for a digest name that no device supports. Each test
 * compares only byte arrays or an exception type, so output that differs from the JDK's by a
 * single byte fails.
 */
package com.rsa.cryptoj.keys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Provider;
import java.util.Arrays;

import org.junit.Test;

import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.provider.ProviderFactory;

/** The library's own classes over the module as the provider classes obtain it: the loader finds it, the factory wraps it. */
public class CryptoModuleTest {

	private static final byte[] DATA = "one-time password".getBytes(StandardCharsets.US_ASCII);

	/**
	 * JUnit makes a new instance for each test, so each test gets the module fetched for the
	 * holder's context on the Java device.
	 */
	private final CryptoModule module = CryptoModuleFactory.getModule(FipsContextHolder.getContext(), Device.JAVA);

	@Test
	public void sha512256DigestsAsTheJdkDoes() throws Exception {
		// Through the library's own digest class, as its provider registers it.
		assertArrayEquals(java.security.MessageDigest.getInstance("SHA-512/256").digest(DATA),
				new Sha512256Digest(FipsContextHolder.getContext(), null, module).digest(DATA));
	}

	@Test
	public void fipsModeContextsGetTheJavaModuleOutsideFipsMode() throws Exception {
		// The module is not FIPS 140 validated; contexts made for FIPS140 (0) and FIPS140_SSL (2) still get it, under
		// their modes' policies.
		for (int mode : new int[] {SecurityContext.MODE_FIPS140, SecurityContext.MODE_FIPS140_SSL}) {
			Provider provider = ProviderFactory.getProvider(SecurityContext.create(mode, SecurityContext.ROLE_USER),
					Arrays.asList(Device.JAVA));
			// The same input hashed by the JDK's default provider and by the provider built here
			// must give the same 32-byte digest.
			assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(DATA), MessageDigest.getInstance("SHA-256", provider).digest(DATA));
		}
	}

	@Test
	public void unknownNamesFailAsTheCallersExpect() {
		// The selector tries each device and reports the algorithm unsupported on all of them.
		assertThrows(SecurityException.class, () -> ModuleSelector.getMessageDigest("NOPE256",
				FipsContextHolder.getContext(), Arrays.asList(Device.JAVA)));
	}
}
