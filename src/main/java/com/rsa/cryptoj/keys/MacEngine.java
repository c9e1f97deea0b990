/*
 * Implements MacSpi by forwarding to one provider MAC, created in the constructor from the given
 * module or else through ModuleSelector. Subclasses supply the key-wrapping name, the key check
 * and optional input params. engineInit runs the SecretKey test, then checkKey, then builds the
 * params, then wraps and installs the key.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.MAC;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.MacSpi;
import javax.crypto.SecretKey;

public abstract class MacEngine extends MacSpi implements Cloneable {
	static final String invalidKeyMessage = "Invalid key";
	private String algName;
	/**
	 * Package-visible so subclasses such as PbeHmacBase can look up devices from the same context
	 * and candidate list.
	 */
	SecurityContext factory;
	List candidates;
	private CryptoModule cryptoModule;
	private MAC mac;

	public MacEngine(String algName, SecurityContext factory, List candidates, CryptoModule module) {
		this.algName = algName;
		this.factory = factory;
		this.candidates = candidates;
		this.cryptoModule = module;
		
		if (this.cryptoModule != null)
			mac = this.cryptoModule.newMAC(algName);
		else
		  mac = ModuleSelector.getMac(algName, factory, candidates);
	}
	
	/**
	 * By default there is no extra input. Subclasses that need parameters override this and may
	 * throw for a bad spec.
	 */
	protected AlgInputParams createAlgInputParams(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
		return null;
	}
	
	abstract String getAlgName();
	
	abstract void checkKey(Key key) throws InvalidKeyException;
	
	public void clearSensitive() {
		mac.clearSensitiveData();
	}

	@Override
	public Object clone() {
		MacEngine clone;
		try {
			clone = (MacEngine) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new Error(e);
		}
		clone.algName = algName;
		clone.factory = factory;
		clone.candidates = candidates;
		clone.mac = (MAC) mac.clone();
		return clone;
	}

	@Override
	public byte[] engineDoFinal() {
		// The buffer is sized to the maximum MAC length, and the returned count may be smaller, so
		// the result is truncated to that count. Resetting afterwards readies the engine for the
		// next message under the same key.
		byte[] bytes = new byte[mac.getMacLength()];
		int len = mac.mac(bytes, 0);
		engineReset();
		return ByteUtil.truncate(len, bytes);
	}

	@Override
	public int engineGetMacLength() {
		return mac.getMacLength();
	}

	@Override
	public void engineInit(Key key, AlgorithmParameterSpec params)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		// A ClearSignatureParams spec wipes sensitive MAC data and skips every key check, so the
		// key may be null on this path.
		if (params instanceof ClearSignatureParams) {
			clearSensitive();
			return;
		}
		if (key == null || !(key instanceof SecretKey))
			throw new InvalidKeyException(invalidKeyMessage);
		checkKey(key);
		AlgInputParams aip = createAlgInputParams(params);
		// The wrapper is cleared in the finally block, so the wrapped key is wiped whether
		// mac.init succeeds or throws.
		SecretKeyWrapper skw = SecretKeyWrapper.fromKeyWithModule(key, getAlgName(), factory, candidates, cryptoModule);
		try {
			mac.init(skw.getSecretKey(), aip);
		} catch (com.rsa.crypto.InvalidKeyException e) {
			throw new InvalidKeyException(e.getMessage());
		} catch (com.rsa.crypto.InvalidAlgorithmParameterException e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		} catch (CryptoException e) {
			throw new InvalidKeyException(e.getMessage());
		} finally {
			skw.clear();
		}
	}

	@Override
	public void engineReset() {
		mac.reset(null);
	}

	@Override
	public void engineUpdate(byte b) {
		engineUpdate(new byte[] { b }, 0, 1);
	}

	@Override
	public void engineUpdate(byte[] b, int offset, int len) {
		// Only checks that offset + len fits. For example, a 10-byte array with offset 8 and len 4
		// is rejected.
		if (b == null || b.length < offset + len)
			throw new IllegalArgumentException("Invalid input.");
		mac.update(b, offset, len);
	}
}
