/*
 * Maps CCM parameter specs to and from the inherited iv byte array, passing any other spec type to
 * the parent class.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.CCMParameterSpec;

import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

public class CcmParameters extends RawIvParameters {

	@Override
	protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec)
			throws InvalidParameterSpecException {
		// The iv is read as one flag byte at 0, an 8-byte MAC length from 1, an 8-byte plaintext
		// length from 9, and the nonce from 17 to the end. For example, a 30-byte iv gives a
		// 13-byte nonce, and an iv under 17 bytes makes the nonce size negative, so the allocation
		// throws.
		if (paramSpec == CCMParameterSpec.class) {
			byte flags = iv[0];
			long macLen = ByteUtil.readLong(iv, 1, 8);
			long plainTextLen = ByteUtil.readLong(iv, 9, 8);
			byte[] nonce = new byte[iv.length - 17];
			System.arraycopy(iv, 17, nonce, 0, nonce.length);
			return new CCMParameterSpec(flags, macLen, plainTextLen, nonce);
		}
		return super.engineGetParameterSpec(paramSpec);
	}

	@Override
	protected void engineInit(AlgorithmParameterSpec params)
			throws InvalidParameterSpecException {
		if (params instanceof CCMParameterSpec) {
			CCMParameterSpec ccmSpec = (CCMParameterSpec) params;
			iv = ccmSpec.convertToIV();
		} else {
			super.engineInit(params);
		}
	}

	@Override
	protected String engineToString() {
		return "CCMParameters";
	}
}
