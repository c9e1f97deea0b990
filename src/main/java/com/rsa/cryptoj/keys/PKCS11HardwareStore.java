/*
 * Gives a hardware store over a PKCS #11 module: it opens certificate and key iterators on the
 * device and writes certificates and private keys to it. The iterators and certificate storage use
 * the HardwareKeyBuilder taken from the unwrapped module, while setKey builds its key through the
 * builder of module as it was passed. Each write builds a device object, applies the optional ID
 * and label, stores it, and clears that object in a finally block whether or not storing
 * succeeded. Public methods are synchronized on the store, and device CryptoException failures
 * surface as HardwareStoreException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.KeyBuilder;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.ncm.cert.CertIterator;
import com.rsa.crypto.ncm.cert.DeviceCert;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.crypto.ncm.key.HardwareKeyBuilder;
import com.rsa.crypto.ncm.key.KeyIterator;
import com.rsa.jsafe.provider.HardwareIterator;
import com.rsa.jsafe.provider.HardwareStore;
import com.rsa.jsafe.provider.HardwareStoreException;
import com.rsa.jsafe.provider.HardwareStoreSpi;
import com.rsa.jsafe.provider.PKCS11CertIteratorParameters;
import com.rsa.jsafe.provider.PKCS11KeyIteratorParameters;

import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;

public class PKCS11HardwareStore extends HardwareStoreSpi
{

	private final List slots;
	/**
	 * Kept as passed, possibly an ObservedCryptoModule wrapper; key iterators hand it to the key
	 * wrappers they create.
	 */
	final CryptoModule module;
	private final HardwareKeyBuilder keyBuilder;
	/**
	 * Read by PKCS11CertIterator when it parses certificates.
	 */
	final SecurityContext provider;

	public PKCS11HardwareStore(SecurityContext providerObject, List slots, CryptoModule cryptoModule)
	{
		this.provider = providerObject;
		this.slots = slots;
		this.module = cryptoModule;

		CryptoModule module;
		// The builder is taken from the delegate when the module is an ObservedCryptoModule. It is
		// then cast to HardwareKeyBuilder, so a module whose builder is not one fails here with
		// ClassCastException.
		if (cryptoModule instanceof ObservedCryptoModule)
		{
			module = ((ObservedCryptoModule)cryptoModule).getDelegate();
		}
		else
		{
			module = cryptoModule;
		}

		this.keyBuilder = (HardwareKeyBuilder)module.getKeyBuilder();
	}

	public synchronized HardwareIterator engineCertificateIterator(HardwareStore.CertIteratorParameters iteratorParameters)
	throws HardwareStoreException
	{
		// Any other parameter type, null included, throws IllegalArgumentException before the
		// device is touched.
		if (!(iteratorParameters instanceof PKCS11CertIteratorParameters))
		{
			throw new IllegalArgumentException("Unknown parameter type");
		}

		PKCS11CertIteratorParameters parameters = (PKCS11CertIteratorParameters)iteratorParameters;

		try
		{
			// The ID and label from the parameters go to the device builder as the selection
			// criteria.
			CertIterator iterator = keyBuilder.newCertIterator(parameters.getId(), parameters.getLabel());
			return new PKCS11CertIterator(this, iterator);
		}
		catch (CryptoException e)
		{
			throw new HardwareStoreException("Failed to initialize key iterator.", e);
		}
	}


	public synchronized HardwareIterator engineKeyIterator(HardwareStore.KeyIteratorParameters iteratorParameters)
	throws HardwareStoreException
	{
		if (!(iteratorParameters instanceof PKCS11KeyIteratorParameters))
		{
			throw new IllegalArgumentException("Unknown parameter type");
		}

		PKCS11KeyIteratorParameters parameters = (PKCS11KeyIteratorParameters)iteratorParameters;

		try
		{
			// The algorithm goes both to the device iterator and to PKCS11KeyIterator, which uses
			// it to wrap each key it returns.
			KeyIterator iterator = keyBuilder.newKeyIterator(parameters.getAlg(), parameters.getId(), parameters.getLabel());
			return new PKCS11KeyIterator(this, iterator, parameters.getAlg());
		}
		catch (CryptoException e)
		{
			throw new HardwareStoreException("Failed to initialize key iterator.", e);
		}
	}

	public synchronized void setCertificate(byte[] certId, String certLabel, Certificate certificate)
	throws HardwareStoreException
	{
		byte[] encoded;
		try
		{
			encoded = certificate.getEncoded();
		}
		catch (CertificateEncodingException e)
		{
			throw new HardwareStoreException("Failed to encode certificate.", e);
		}

		DeviceCert fromEncoded = null;
		try
		{
			// The device certificate is rebuilt from the whole encoding, from offset 0 to its
			// length.
			fromEncoded = keyBuilder.newCertificate(encoded, 0, encoded.length);

			// A null ID or label is simply not set on the device object.
			if (certId != null)
			{
				fromEncoded.setCertID(certId);
			}
			if (certLabel != null)
			{
				fromEncoded.setCertLabel(certLabel);
			}

			fromEncoded.store();
		}
		catch (CryptoException e)
		{
			throw new HardwareStoreException("Failed to store cert to the device.", e);
		}
		finally
		{
			if (fromEncoded != null)
			{
				// This runs after success or failure, so the device object is wiped either way.
				// Nothing needs clearing if newCertificate itself threw.
				fromEncoded.clearSensitiveData();
			}
		}
	}

	public synchronized void setKey(byte[] keyId, String label, Key key)
	throws HardwareStoreException
	{
		// A public or secret key is rejected before any device work.
		if (!(key instanceof PrivateKey))
		{
			throw new HardwareStoreException("Must be a private key.");
		}

		com.rsa.crypto.PrivateKey rsaKey = null;
		try
		{
			// This builder comes from module as given, not from the delegate behind keyBuilder.
			KeyBuilder b = module.getKeyBuilder();

			if (key instanceof AbstractPrivateKey)
			{
				com.rsa.crypto.PrivateKey internalKeyObject = ((AbstractPrivateKey)key).getKey();
				// A key already held by this provider is first mapped to module. If that yields
				// null, a clone is used, so the finally block clears the clone and not
				// internalKeyObject itself.
				rsaKey = (com.rsa.crypto.PrivateKey)KeyIdCodec.toModuleKey(internalKeyObject, module);
				if (null == rsaKey)
				{
					rsaKey = (com.rsa.crypto.PrivateKey)internalKeyObject.clone();
				}
			}
			else if (key instanceof RSAPrivateKey)
			{
				if (key instanceof RSAPrivateCrtKey)
				{
					RSAPrivateCrtKey privKeyCRT = (RSAPrivateCrtKey)key;

					// Every CRT component of the key is passed to the builder.
					rsaKey = b.newRSAPrivateKey(ByteUtil.toBytes(privKeyCRT.getModulus()),
							ByteUtil.toBytes(privKeyCRT.getPublicExponent()),
							ByteUtil.toBytes(privKeyCRT.getPrivateExponent()),
							ByteUtil.toBytes(privKeyCRT.getPrimeP()),
							ByteUtil.toBytes(privKeyCRT.getPrimeQ()),
							ByteUtil.toBytes(privKeyCRT.getPrimeExponentP()),
							ByteUtil.toBytes(privKeyCRT.getPrimeExponentQ()),
							ByteUtil.toBytes(privKeyCRT.getCrtCoefficient()),
							null);
				}
				else
				{
					RSAPrivateKey privKey = (RSAPrivateKey)key;

					// Without CRT values, only the modulus and the private exponent reach the
					// device.
					rsaKey = b.newRSAPrivateKey(
							ByteUtil.toBytes(privKey.getModulus()),
							ByteUtil.toBytes(privKey.getPrivateExponent()));
				}
			}
			else if (key instanceof DSAPrivateKey)
			{
				DSAPrivateKey dsaPrivateKey = (DSAPrivateKey)key;

				// The DSA domain parameters are rebuilt as PQGParams from the key's own P, Q and
				// G.
				PQGParams params = b.newPQGParams(ByteUtil.toBytes(dsaPrivateKey.getParams().getP()),
						ByteUtil.toBytes(dsaPrivateKey.getParams().getQ()),
						ByteUtil.toBytes(dsaPrivateKey.getParams().getG()));

				rsaKey = b.newDSAPrivateKey(ByteUtil.toBytes(dsaPrivateKey.getX()), params);
			}
			else if (key instanceof ECPrivateKey)
			{
				ECPrivateKey ecPrivateKey = (ECPrivateKey)key;

				// The curve parameters are converted through EcKeyFactory with the same builder.
				ECParams params = EcKeyFactory.toEcParamsFromSpec(ecPrivateKey.getParams(), b);

				rsaKey = b.newECPrivateKey(ByteUtil.toBytes(ecPrivateKey.getS()), params);
			}
			else
			{
				// This is thrown inside the try but is not a CryptoException, so it passes out
				// unchanged; rsaKey is still null, so the finally block clears nothing.
				throw new HardwareStoreException("Unknown key type.");
			}

			DeviceKey keyObject;
			// The cast expects every builder path to return a device key; otherwise
			// ClassCastException escapes instead of HardwareStoreException.
			keyObject = (DeviceKey)rsaKey;
			if (keyId != null)
			{
                keyObject.setKeyID(keyId);
			}
			if (label != null)
			{
                keyObject.setKeyLabel(label);
			}

            keyObject.saveToDevice();
		}
		catch (CryptoException e)
		{
			throw new HardwareStoreException("Failed to save key.", e);
		}
		finally
		{
			if (rsaKey != null)
			{
				// Clears the converted key whether saving succeeded, failed, or the key type was
				// rejected after conversion started.
				rsaKey.clearSensitiveData();
			}
		}
	}
}
