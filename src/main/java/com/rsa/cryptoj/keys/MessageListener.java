package com.rsa.cryptoj.keys;

import java.io.Serializable;

/**
 * Listener with one callback for each kind of object a module creates. It is Serializable, so
 * implementations can be serialized with the object that holds them.
 */
public interface MessageListener extends Serializable
{
	public void onMac(String msg);

	public void onMessageDigest(String msg);

	public void onSymmetricCipher(String msg);

	public void onAsymmetricCipher(String msg);

	public void onKeyWrapCipher(String msg);

	public void onKeyConfirmation(String msg);

	public void onSignature(String msg);

	public void onKdf(String msg);

	public void onKeyPairGenerator(String msg);

	public void onKeyGenerator(String msg);

	public void onSecureRandom(String msg);

	public void onKeyAgreement(String msg);

	public void onParamGenerator(String msg);

	public void onPublicKey(String msg);

	public void onPrivateKey(String msg);

	public void onSecretKey(String msg);

	public void onParameters(String msg);
}
