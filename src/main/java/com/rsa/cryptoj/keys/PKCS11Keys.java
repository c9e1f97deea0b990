/*
 * Static helpers that connect PKCS #11 key specs and key-generation settings to the module layer.
 * decodeKey loads a key straight through a device builder when the module reports the PKCS #11
 * device type. Otherwise it builds PrivateKeyImpl or PublicKeyImpl references that hold the module
 * and the key IDs, and on either route the spec class decides whether an explicit or an encoded
 * key ID is used. The attribute helpers turn token flags and usage bits into PKCS11KeyAttribute
 * entries for PKCS11KeyGenParamSpec. The remaining helpers read or delete attributes of a key that
 * must be a DeviceKey, and rethrow device errors unchecked.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.Key;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.crypto.ncm.key.DeviceKeyBuilder;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeyAttribute;
import com.rsa.jsafe.provider.PKCS11KeyAttributes;
import com.rsa.jsafe.provider.PKCS11KeyGenParamSpec;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsafe.provider.PKCS11SessionParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.ArrayList;
import java.util.List;

public final class PKCS11Keys
{
	public static final String PKCS11_KEY_TYPE = "PKCS11Key";
	private PKCS11Keys()
	{
		// Prevent instantiation
	}

	public static CryptoModule openModule(SecurityContext providerData, PKCS11SessionParameterSpec params)
	{
		// All three session values go to CryptoModuleFactory, which creates the module.
		return CryptoModuleFactory.createModuleWithCredentials(providerData, params.getLibraryName(),
		                                                       params.getTokenLabel(), params.getPassPhrase());
	}

	public static Key decodeKey(CryptoModule cryptoModule, KeySpec keySpec,
	                            byte[] keyCategory, byte[] keyUse)
	throws InvalidKeySpecException
	{
		try
		{
			// This is the same device-type test as isPkcs11Device but without its null guard, so
			// cryptoModule must not be null here.
			if (cryptoModule.getDeviceType().equals(Device.PKCS11.toString()))
			{
				// The module we get here can be an observed crypto module
				// and the key builder needs to be retrieved from the
				// underlying module.
				CryptoModule underlyingModule = cryptoModule;
				if (cryptoModule instanceof ObservedCryptoModule)
				{
					underlyingModule = ((ObservedCryptoModule)cryptoModule).getDelegate();
				}

				if (keySpec instanceof PKCS11KeySpec)
				{
					return fromKeyIdWithBuilder((PKCS11KeySpec)keySpec,
					                            (DeviceKeyBuilder)underlyingModule.getKeyBuilder(), keyCategory, keyUse);
				}
				// Any spec that is not a PKCS11KeySpec is cast to PKCS11EncodedKeySpec, so any
				// other spec type fails with ClassCastException rather than
				// InvalidKeySpecException; the same holds further down.
				return fromEncodedWithBuilder((PKCS11EncodedKeySpec)keySpec,
				                              (DeviceKeyBuilder)underlyingModule.getKeyBuilder(), keyCategory, keyUse);
			}


			if (keySpec instanceof PKCS11KeySpec)
			{
				return fromKeyId((PKCS11KeySpec)keySpec, keyCategory, keyUse, cryptoModule);
			}
			return fromEncoded((PKCS11EncodedKeySpec)keySpec, keyCategory, keyUse, cryptoModule);
		}
		catch (CryptoException e)
		{
			throw new InvalidKeySpecException("Key not found on device", e);
		}
	}

	private static Key fromEncodedWithBuilder(PKCS11EncodedKeySpec keySpec, DeviceKeyBuilder kb,
	                                          byte[] keyCategory, byte[] keyUse)
	{
		// Element 1 of the decoded ID is used without its first 8 bytes. A 24-byte element gives a
		// 16-byte device ID, and one shorter than 8 bytes throws NegativeArraySizeException.
		byte[][] rawKeyId = KeyIdCodec.decode(keySpec.getEncoded());

		byte[] piKeyId = new byte[rawKeyId[1].length - 8];
		System.arraycopy(rawKeyId[1], 8, piKeyId, 0, piKeyId.length);

		// The tags are compared by reference, so only the KeyIdCodec constant arrays themselves
		// match; an equal copy falls through to loadKey.
		if (keyCategory == KeyIdCodec.CLASS_PRIVATE)
		{
			if (keyUse == KeyIdCodec.TYPE_PRIMARY)
			{
				return kb.loadPrivateKeyPrimary(piKeyId);
			}

			if (keyUse == KeyIdCodec.TYPE_SECONDARY)
			{
				return kb.loadPrivateKeySecondary(piKeyId);
			}

			// Any other keyUse, null included, loads through the Other variant.
			return kb.loadPrivateKeyOther(piKeyId);
		}
		else if (keyCategory == KeyIdCodec.CLASS_PUBLIC)
		{
			if (keyUse == KeyIdCodec.TYPE_PRIMARY)
			{
				return kb.loadPublicKeyPrimary(piKeyId);
			}

			if (keyUse == KeyIdCodec.TYPE_SECONDARY)
			{
				return kb.loadPublicKeySecondary(piKeyId);
			}

			return kb.loadPublicKeyOther(piKeyId);
		}
		else
		{
			return kb.loadKey(piKeyId);
		}
	}

	private static Key fromEncoded(PKCS11EncodedKeySpec keySpec,
	                               byte[] keyCategory, byte[] keyUse, CryptoModule cryptoModule)
	{
		byte[][] rawKeyId = KeyIdCodec.decode(keySpec.getEncoded());

		if (keyCategory == KeyIdCodec.CLASS_PRIVATE)
		{
			// Here the decoded arrays are used whole. Element 0 takes the position that fromKeyId
			// fills with the manufacturer ID, and element 1 is not trimmed as it is on the builder
			// path.
			return new PrivateKeyImpl(cryptoModule, rawKeyId[0], rawKeyId[1], null, keyUse);
		}

		// Every category other than CLASS_PRIVATE, an unrecognised one included, yields a public
		// key reference.
		return new PublicKeyImpl(cryptoModule, rawKeyId[0], rawKeyId[1], null, keyUse);
	}

	private static Key fromKeyIdWithBuilder(PKCS11KeySpec keySpec, DeviceKeyBuilder kb,
	                                         byte[] keyCategory, byte[] keyUse)
	{
		// The dispatch is the same as in fromEncodedWithBuilder, but the spec's unique key ID is
		// passed unchanged.
		if (keyCategory == KeyIdCodec.CLASS_PRIVATE)
		{
			if (keyUse == KeyIdCodec.TYPE_PRIMARY)
			{
				return kb.loadPrivateKeyPrimary(keySpec.getUniqueKeyID());
			}

			if (keyUse == KeyIdCodec.TYPE_SECONDARY)
			{
				return kb.loadPrivateKeySecondary(keySpec.getUniqueKeyID());
			}

			return kb.loadPrivateKeyOther(keySpec.getUniqueKeyID());
		}
		else if (keyCategory == KeyIdCodec.CLASS_PUBLIC)
		{
			if (keyUse == KeyIdCodec.TYPE_PRIMARY)
			{
				return kb.loadPublicKeyPrimary(keySpec.getUniqueKeyID());
			}

			if (keyUse == KeyIdCodec.TYPE_SECONDARY)
			{
				return kb.loadPublicKeySecondary(keySpec.getUniqueKeyID());
			}

			return kb.loadPublicKeyOther(keySpec.getUniqueKeyID());
		}
		else
		{
			return kb.loadKey(keySpec.getUniqueKeyID());
		}
	}

	private static Key fromKeyId(PKCS11KeySpec keySpec, byte[] keyCategory, byte[] keyUse,
	                             CryptoModule cryptoModule)
	{
		if (keyCategory == KeyIdCodec.CLASS_PRIVATE)
		{
			return new PrivateKeyImpl(cryptoModule, keySpec.getManufacturerId(),
			                          keySpec.getUniqueKeyID(), "keyLabel", keyUse);
		}

		// The category rule matches fromEncoded: anything that is not CLASS_PRIVATE gives a
		// PublicKeyImpl.
		return new PublicKeyImpl(cryptoModule, keySpec.getManufacturerId(),
		                         keySpec.getUniqueKeyID(), "keyLabel", keyUse);
	}

	public static AlgorithmParameterSpec keyGenParams(int algorithm,
	                                                  PKCS11KeyAttributes privateAttributes, PKCS11KeyAttributes publicAttributes)
	{
		// When both attribute sets are null, the spec receives a null list.
		List attributeList = attributeList(privateAttributes, publicAttributes);

		return new PKCS11KeyGenParamSpec(algorithm, attributeList);
	}

	public static AlgorithmParameterSpec keyGenParamsFromSpec(AlgorithmParameterSpec algParamSpec,
	                                                          PKCS11KeyAttributes privateKeyAttributes,
	                                                          PKCS11KeyAttributes publicKeyAttributes)
	{
		List attributeList = attributeList(privateKeyAttributes, publicKeyAttributes);

		return new PKCS11KeyGenParamSpec(algParamSpec, attributeList);
	}

	private static List attributeList(PKCS11KeyAttributes privateAttributes,
	                                  PKCS11KeyAttributes publicAttributes)
	{
		// Null comes back only when both sets are missing; a single missing set counts as all-zero
		// flags and usage.
		if (privateAttributes == null && publicAttributes == null)
		{
			return null;
		}

		List attributeList = new ArrayList();

		int pAccess = 0;
		int pUsage = 0;
		if (privateAttributes != null)
		{
			pAccess = privateAttributes.getTokenFlag();
			pUsage = privateAttributes.getKeyUsage();
		}

		int pubAccess = 0;
		int pubUsage = 0;
		if (publicAttributes != null)
		{
			pubAccess = publicAttributes.getTokenFlag();
			pubUsage = publicAttributes.getKeyUsage();
		}

		// Attribute types are PKCS #11 CKA_* values.
		if ((pAccess & 2) == 2 || (pubAccess & 2) == 2)
		{
			// Flags from the private and public sets are OR-ed, so a bit set in either one adds
			// the attribute. With token flags 3 the list starts with 354 false, then 1 true.
			attributeList.add(new PKCS11KeyAttribute(354, false));
		}

		if ((pAccess & 1) == 1 || (pubAccess & 1) == 1)
		{
			attributeList.add(new PKCS11KeyAttribute(1, true));
		}

		// Any of the usage bits 0x100, 0x80, 8 or 4 enables the pair 264 and 266 together.
		if ((pUsage & 0x100) == 0x100
		    || (pubUsage & 0x100) == 0x100
		    || (pUsage & 0x80) == 0x80
		    || (pubUsage & 0x80) == 0x80
		    || (pUsage & 8) == 8
		    || (pubUsage & 8) == 8
		    || (pUsage & 4) == 4
		    || (pubUsage & 4) == 4)
		{
			// Both entries are added once, however many of those bits are set.
			attributeList.add(new PKCS11KeyAttribute(264, true));
			attributeList.add(new PKCS11KeyAttribute(266, true));
		}

		if ((pUsage & 0x40) == 0x40 || (pubUsage & 0x40) == 0x40)
		{
			attributeList.add(new PKCS11KeyAttribute(262, true));
		}

		if ((pUsage & 0x20) == 0x20 || (pubUsage & 0x20) == 0x20)
		{
			// The three usage branches exclude each other and are checked in this order, so bit
			// 0x20 overrides bits 2 and 1. Usage 0x22 yields 260 true and 261 true, usage 3 yields
			// 260 true and 261 false, and usage 1 yields 260 false and 261 true.
			attributeList.add(new PKCS11KeyAttribute(260, true));
			attributeList.add(new PKCS11KeyAttribute(261, true));
		}
		else if ((pUsage & 2) == 2 || (pubUsage & 2) == 2)
		{
			attributeList.add(new PKCS11KeyAttribute(260, true));
			attributeList.add(new PKCS11KeyAttribute(261, false));
		}
		else if ((pUsage & 1) == 1 || (pubUsage & 1) == 1)
		{
			attributeList.add(new PKCS11KeyAttribute(260, false));
			attributeList.add(new PKCS11KeyAttribute(261, true));
		}

		// When sets are given but no flag or usage bit matches, this is an empty list, not null.
		return attributeList;
	}

	public static boolean isPkcs11Device(CryptoModule cryptoModule)
	{
		// A null module gives false instead of throwing.
		return cryptoModule != null
		       && cryptoModule.getDeviceType().equals(Device.PKCS11.toString());
	}

	public static byte[] encodeKeyIfMissing(byte[] keySpec, PKCS11Key key)
	{
		// A non-empty encoding is returned unchanged; null or zero length triggers encoding from
		// the key's manufacturer ID and key ID.
		if (keySpec == null || keySpec.length == 0)
		{
			try
			{
				return KeyIdCodec.encode(key.getManufacturerId(), key.getKeyId());
			}
			catch (Exception ex)
			{
				// Any failure, checked or unchecked, is wrapped, so callers only ever see
				// SecurityException.
				throw new SecurityException("Could not ASN.1 encode key.", ex);
			}
		}

		return keySpec;
	}

	// The helpers below serve the PKCS11Key methods of the key classes over a device key. Device
	// failures are rethrown unchecked because the PKCS11Key methods declare no checked exception.

	static void deleteFromDevice(Key key)
	{
		try
		{
			((DeviceKey)key).deleteKeyFromDevice();
		}
		catch (CryptoException e)
		{
			throw new SecurityException(e);
		}
	}

	/**
	 * The device's key ID behind the given type and options tags (KeyIdCodec.SOURCE_FORMAT and
	 * TARGET_FORMAT for a private key, KEY_TYPE and KEY_OPTIONS for a public one).
	 */
	static byte[] deviceKeyId(Key key, byte[] type, byte[] options)
	{
		try
		{
			// The cast to DeviceKey means a key from a non-device module fails with
			// ClassCastException.
			return KeyIdCodec.encodeKeyId(((DeviceKey)key).getKeyID(), type, options);
		}
		catch (CryptoException e)
		{
			throw new SecurityException(e);
		}
	}

	static byte[] manufacturerId(Key key)
	{
		// The same cast rule applies; no device call is made, so nothing needs catching.
		return ((DeviceKey)key).getManufacturerID();
	}
}
