/*
 * Turns a JCA Key into a module SecretKey and records whether the wrapper created it. clear then
 * wipes only keys the wrapper built itself, never the internal key it borrowed from a
 * BaseSecretKey.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.SecretKey;

import java.security.Key;
import java.util.List;

import javax.crypto.interfaces.PBEKey;
import javax.crypto.spec.PBEKeySpec;

public final class SecretKeyWrapper
{
	private final SecretKey secretKey;
	/**
	 * True only when the key was built here; clear acts only in that case.
	 */
	private final boolean ownsKey;

	private SecretKeyWrapper(SecretKey secretKey, boolean ownsKey)
	{
		this.secretKey = secretKey;
		this.ownsKey = ownsKey;
	}

	public static SecretKeyWrapper fromKey(Key key, SecurityContext provider, List modules)
	{
		if (key instanceof BaseSecretKey)
		{
			BaseSecretKey baseKey = (BaseSecretKey)key;

			return new SecretKeyWrapper(baseKey.getKey(), false);
		}

		char[] password;
		if (key instanceof PBEKey)
		{
			password = ((PBEKey)key).getPassword();
		}
		else if (key instanceof PBEKeySpec)
		{
			password = ((PBEKeySpec)key).getPassword();
		}
		else
		{
			// For any other key, the encoded bytes are turned into password characters with
			// ByteUtil.toChars.
			password = ByteUtil.toChars(key.getEncoded());
		}

		// The whole password array, from offset 0 to its length, becomes the module's password
		// key.
		SecretKey secretKey = ModuleSelector.getPasswordKey(password, 0, password.length, provider, modules);

		return new SecretKeyWrapper(secretKey, true);
	}

	public static SecretKeyWrapper fromKeyWithModule(Key key, String algorithm, SecurityContext provider, List modules, CryptoModule cryptoModule)
	{
		if (key instanceof BaseSecretKey)
		{
			BaseSecretKey baseKey = (BaseSecretKey)key;

			return new SecretKeyWrapper(baseKey.getKey(), false);
		}
		// The password-based MACs (PBHMAC) take the module's password key.
		if (algorithm.equals("PBHMAC"))
		{
			// Password-based MACs skip the raw-key path and take the password conversion in
			// fromKey, with the same ownership rule.
			return fromKey(key, provider, modules);
		}

		byte[] rawKey = key.getEncoded();

		SecretKey secretKey;
		if (cryptoModule != null)
		{
			// When a module is given, it builds the key itself; without one, ModuleSelector
			// chooses from modules.
			secretKey = cryptoModule.getKeyBuilder().newSecretKey(rawKey, 0, rawKey.length, algorithm);
		}
		else
		{
			secretKey = ModuleSelector.getSecretKey(algorithm, rawKey, 0, rawKey.length, provider, modules);
		}

		// The raw copy from getEncoded is wiped once the module key exists; if building throws,
		// this line is never reached.
		SensitiveDataWiper.clear(rawKey);

		return new SecretKeyWrapper(secretKey, true);
	}

	public void clear()
	{
		if (ownsKey)
		{
			secretKey.clearSensitiveData();
		}
	}

	public SecretKey getSecretKey()
	{
		return secretKey;
	}
}
