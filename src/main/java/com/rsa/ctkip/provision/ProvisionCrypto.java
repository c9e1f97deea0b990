/*
 * Lazily created process-wide singleton that forwards each CryptoProvider call to the public
 * delegate field. Until a caller sets the delegate, isReady returns false, and initialize and
 * process throw CryptoInitializationException.
 */
package com.rsa.ctkip.provision;

import com.rsa.crypto.math.BigNumber;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

public final class ProvisionCrypto implements CryptoProvider {
	private static ProvisionCrypto local_instance_ = null;

	/**
	 * Synchronized so that concurrent first calls still create a single instance.
	 */
	public synchronized static ProvisionCrypto getInstance() {
		if (ProvisionCrypto.local_instance_ == null) {
			ProvisionCrypto.local_instance_ = new ProvisionCrypto();
		}
		return ProvisionCrypto.local_instance_;
	}

	public CryptoProvider delegate;

	private ProvisionCrypto() {

	}

	@Override
	public final boolean isReady() {
		return ((null != this.delegate) && (true == this.delegate.isReady()));
	}

	@Override
	public final void initialize(final byte[] configData)
			throws CryptoInitializationException, EncryptFailException {
		if (this.delegate == null) {
			throw new CryptoInitializationException();
		}
		this.delegate.initialize(configData);
	}

	@Override
	public final byte[] process(final byte[] data, final BigNumber sendKey,
			final BigNumber recvKey) throws CryptoInitializationException,
			InvalidParameterException {
		// Keys are checked first, so null keys give InvalidParameterException even without a
		// delegate; the data is not checked here.
		if (sendKey == null || recvKey == null) {
			throw new InvalidParameterException();
		}
		if (this.delegate == null) {
			throw new CryptoInitializationException();
		}
		return this.delegate.process(data, sendKey, recvKey);
	}
}
