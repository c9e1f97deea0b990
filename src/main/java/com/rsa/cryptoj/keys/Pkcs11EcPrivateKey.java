package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * A private key held on a PKCS #11 device. Note
 * that this class extends the behavior of the {@link
 * EcPrivateKeyImpl}.
 */
final class Pkcs11EcPrivateKey extends EcPrivateKeyImpl
                             implements PKCS11Key {

	/**
	 * Constructs this object with the given private key and
	 * {@code module}.
	 */
	public Pkcs11EcPrivateKey(PrivateKey priv, CryptoModule module) {
		super(priv, module);
	}


	/**
	 * Delete the wrapped key from the device.
	 */
	@Override
	public void delete() {
		DeviceKey handle = (DeviceKey) key;
		try {
			handle.deleteKeyFromDevice();
		}
		catch (CryptoException e) {
			// Device failures are rethrown unchecked because the interface method declares no
			// checked exception.
			throw new SecurityException(e);
		}
	}


	@Override
	public byte[] getEncoded() {
		// PKCS11Keys.encodeKeyIfMissing keeps the superclass encoding when there is one.
		return PKCS11Keys.encodeKeyIfMissing(super.getEncoded(), this);
	}

	@Override
	public String getFormat() {
		return (super.getEncoded() != null ? super.getFormat() : "PKCS11Key"); //$NON-NLS-1$
	}

	@Override
	public byte[] getKeyId() {
		DeviceKey handle = (DeviceKey) key;
		try {
			// The identifier returned by the device is returned behind the KeyIdCodec.SOURCE_FORMAT and
			// KeyIdCodec.TARGET_FORMAT tags.
			return KeyIdCodec.encodeKeyId(handle.getKeyID(),
			    KeyIdCodec.SOURCE_FORMAT,
			    KeyIdCodec.TARGET_FORMAT);
		}
		catch (CryptoException e) {
			throw new SecurityException(e);
		}
	}

	@Override
	public byte[] getManufacturerId() {
		DeviceKey handle = (DeviceKey) key;
		return handle.getManufacturerID();
	}
}
