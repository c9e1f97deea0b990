package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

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
 * JCE DES, DESX or DESede cipher in ECB, CBC, CFB, OFB or CTR mode, done by the module's cipher of
 * that name.
 */
public final class DesCipher extends BlockCipherBase
{

	private static final int BLOCK_SIZE = 8;

	public DesCipher(String algorithm, SecurityContext context, List providers) {
		super(algorithm, context, providers, null);
	}

	/**
	 * ECB takes no parameters. The other modes take the IV from an IvParameterSpec; without one a
	 * random IV is made when encrypting.
	 */
	@Override
	AlgInputParams createParams(Key key, AlgorithmParameterSpec algorithmSpec,
								com.rsa.crypto.SecureRandom random)
			throws InvalidAlgorithmParameterException {
		if (feedbackMode.equals("ECB")) {
			return null;
		}
		byte[] iv;
		if (algorithmSpec == null) {
			if (opmode != Cipher.ENCRYPT_MODE) {
				throw new InvalidAlgorithmParameterException(INVALID_PARAMS_MESSAGE);
			}
			iv = generateIv(random);
		} else if (algorithmSpec instanceof IvParameterSpec) {
			iv = ((IvParameterSpec) algorithmSpec).getIV();
		} else {
			throw new InvalidAlgorithmParameterException(UNSUPPORTED_SPEC_MESSAGE + algorithmSpec.getClass().getName());
		}
		AlgInputParams params = ModuleSelector.firstParams(context, providers);
		params.set("iv", iv);
		return params;
	}

	@Override
	protected int getBlockSize() {
		return BLOCK_SIZE;
	}

	@Override
	public void engineInit(int opmode, Key key, AlgorithmParameters params,
						   java.security.SecureRandom random)
			throws InvalidAlgorithmParameterException, InvalidKeyException {
		AlgorithmParameterSpec algorithmSpec = null;
		if (params != null) {
			try {
				algorithmSpec = params.getParameterSpec(IvParameterSpec.class);
			} catch (InvalidParameterSpecException e) {
				throw new InvalidAlgorithmParameterException(INVALID_PARAMS_MESSAGE);
			}
		}
		engineInit(opmode, key, algorithmSpec, random);
	}
}
