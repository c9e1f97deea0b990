package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.jsafe.provider.PKCS11Key;

/**
 * A private key held on a PKCS #11 device. Note
 * that this class extends the behavior of the {@link
 * DsaPrivateKeyImpl}.
 */
final class Pkcs11DsaPrivateKey extends DsaPrivateKeyImpl
                             implements PKCS11Key {

	/**
	 * Constructs this object with the given private key and
	 * {@code module}.
	 */
	public Pkcs11DsaPrivateKey(PrivateKey priv, CryptoModule module) {
		super(priv, module);
	}


	/**
	 * Delete the wrapped key from the device.
	 */
	@Override
	public void delete() {
		PKCS11Keys.deleteFromDevice(key);
	}


	@Override
	public byte[] getEncoded() {
		// PKCS11Keys.encodeKeyIfMissing keeps the superclass encoding when there is one.
		return PKCS11Keys.encodeKeyIfMissing(super.getEncoded(), this);
	}

	@Override
	public String getFormat() {
		// Tests super.getEncoded(), not this.getEncoded(), so a key encoded only through
		// encodeKeyIfMissing still reports "PKCS11Key".
		return (super.getEncoded() != null ? super.getFormat() : "PKCS11Key"); //$NON-NLS-1$
	}

	@Override
	public byte[] getKeyId() {
		// Private keys pass SOURCE_FORMAT and TARGET_FORMAT; the PKCS #11 public keys pass
		// KEY_TYPE and KEY_OPTIONS instead.
		return PKCS11Keys.deviceKeyId(key, KeyIdCodec.SOURCE_FORMAT, KeyIdCodec.TARGET_FORMAT);
	}

	@Override
	public byte[] getManufacturerId() {
		return PKCS11Keys.manufacturerId(key);
	}
}
