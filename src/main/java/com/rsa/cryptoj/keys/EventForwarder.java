/*
 * Turns MessageListener callbacks into CryptoObjectEvent notifications for a
 * CryptoObjectEventListener, one event for each reported object creation. Each callback sends the
 * fixed device type, its own category label and the algorithm name it received.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.log.CryptoObjectEvent;
import com.rsa.jsafe.log.CryptoObjectEventListener;

class EventForwarder implements MessageListener {
	private final CryptoObjectEventListener listener;
	/**
	 * Captured at construction and stamped on every event; ObservedCryptoModule passes its
	 * module's getDeviceType here.
	 */
	private final String deviceType;

	public EventForwarder(final String deviceType, final CryptoObjectEventListener listener) {
		this.deviceType = deviceType;
		this.listener = listener;
	}

	@Override
	public void onMac(final String alg) {
		// The listener is called directly on the caller's thread, so anything it throws propagates
		// out to the creation call that triggered it.
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "MAC", alg));
	}

	@Override
	public void onMessageDigest(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Message digest", alg));
	}

	@Override
	public void onSymmetricCipher(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Symmetric Cipher", alg));
	}

	@Override
	public void onAsymmetricCipher(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Asymmetric cipher", alg));
	}

	@Override
	public void onKeyWrapCipher(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Key wrap cipher", alg));
	}

	@Override
	public void onKeyConfirmation(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Key confirmation", alg));
	}

	@Override
	public void onSignature(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Signature", alg));
	}

	@Override
	public void onKdf(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "KDF", alg));
	}

	@Override
	public void onKeyPairGenerator(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Key-Pair generator", alg));
	}

	@Override
	public void onKeyGenerator(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Key generator", alg));
	}

	@Override
	public void onSecureRandom(final String alg) {
		// Labels are fixed display strings with mixed capitalisation, such as "Random" here, so
		// listeners that match on category must use these exact texts.
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Random", alg));
	}

	@Override
	public void onKeyAgreement(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Key agreement", alg));
	}

	@Override
	public void onParamGenerator(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Param generator", alg));
	}

	@Override
	public void onPublicKey(final String alg) {
		// onPublicKey, onPrivateKey, onSecretKey and onParameters are reached through
		// LoggingKeyBuilder's chain. The other callbacks are reached through
		// ObservedCryptoModule's chain.
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Public key", alg));
	}

	@Override
	public void onPrivateKey(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Private key", alg));
	}

	@Override
	public void onSecretKey(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Secret key", alg));
	}

	@Override
	public void onParameters(final String alg) {
		this.listener.objectCreated(new CryptoObjectEvent(deviceType, "Parameters", alg));
	}
}
