package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.provider.CCMParameterSpec;
import com.rsa.jsafe.provider.GCMParameterSpec;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;

/**
 * Base for the JCE block ciphers whose only parameter is the IV (AES, DES, DESX, DESede), in ECB,
 * CBC, CFB, OFB or CTR mode, done by the module's cipher of the algorithm's name; AES also in GCM
 * and CCM, whose IV is the packed form of the provider's GCM and CCM specs.
 */
abstract class IvBlockCipher extends BlockCipherBase
{

	private final int blockSize;

	IvBlockCipher(String algorithm, int blockSize, SecurityContext context, List providers) {
		super(algorithm, context, providers, null);
		this.blockSize = blockSize;
	}

	/**
	 * ECB takes no parameters. The other modes take the IV from an IvParameterSpec, GCM and CCM from
	 * the JDK's GCMParameterSpec or the provider's GCM or CCM spec; without one a random IV (GCM: a
	 * 12-byte nonce and a 16-byte tag) is made when encrypting.
	 */
	@Override
	AlgInputParams createParams(Key key, AlgorithmParameterSpec algorithmSpec,
								com.rsa.crypto.SecureRandom random)
			throws InvalidAlgorithmParameterException {
		// ECB has no IV, so any spec given is ignored.
		if (feedbackMode.equals("ECB")) {
			return null;
		}
		byte[] iv;
		if (algorithmSpec == null) {
			// Decryption needs the IV the encrypter used, so a missing spec is refused in every
			// mode but encryption.
			if (opmode != Cipher.ENCRYPT_MODE) {
				throw new InvalidAlgorithmParameterException(INVALID_PARAMS_MESSAGE);
			}
			iv = generateIv(random);
			// A random GCM IV uses its first 12 bytes as the nonce with a 128-bit tag, packed like
			// the provider's GCM spec.
			if (feedbackMode.equals("GCM"))
				iv = GcmParamSpecs.encodeSpec(new javax.crypto.spec.GCMParameterSpec(128, iv, 0, 12));
		} else if (algorithmSpec instanceof IvParameterSpec) {
			iv = ((IvParameterSpec) algorithmSpec).getIV();
		} else if (algorithmSpec instanceof GCMParameterSpec) {
			// The provider's GCM and CCM specs give their packed IV form directly.
			iv = ((GCMParameterSpec) algorithmSpec).convertToIV();
		} else if (algorithmSpec instanceof CCMParameterSpec) {
			iv = ((CCMParameterSpec) algorithmSpec).convertToIV();
		} else {
			// The JDK's GCMParameterSpec, packed as the provider's GCM spec is.
			iv = GcmParamSpecs.encodeSpec(algorithmSpec);
			if (iv == null)
				throw new InvalidAlgorithmParameterException(UNSUPPORTED_SPEC_MESSAGE + algorithmSpec.getClass().getName());
		}
		// A fresh params object is taken from the first module of the context and providers on
		// every init.
		AlgInputParams params = ModuleSelector.firstParams(context, providers);
		// A packed GCM IV is unpacked as JSAFE_SymmetricCipher does it.
		if (feedbackMode.equals("GCM"))
			AeadParams.setAeadParamsFromBytes(params, iv);
		else
			params.set("iv", iv);
		return params;
	}

	@Override
	protected void engineUpdateAAD(byte[] src, int offset, int len) {
		this.cipher.updateAAD(src, offset, len);
	}

	@Override
	protected int getBlockSize() {
		return blockSize;
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
						   java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		AlgorithmParameterSpec algorithmSpec = null;
		if (params != null) {
			try {
				// Only an IV-form spec is asked for. AlgorithmParameters that can't give one are
				// refused as invalid.
				algorithmSpec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(INVALID_PARAMS_MESSAGE);
			}
		}
		engineInit(opmode, key, algorithmSpec, random);
	}
}
