/*
 * Turns RSA key generation requests into crypto module input parameters: key type, modulus bits,
 * public exponent and, for test specs, six start values. A caller can supply a bare key size, no
 * spec (2048 bits, exponent 65537), or one of three spec classes. Only the spec path checks the
 * size against FIPS-dependent bounds. After generation, the private key's octet strings are passed
 * to CryptoJ.setX931TestResult.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgorithmParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.PrivateKey;
import com.rsa.crypto.RSAPrivateKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.jsafe.crypto.CryptoJ;
import com.rsa.jsafe.provider.RSAGenParameterSpec;
import com.rsa.jsafe.security.spec.RSAKeyGenTestParameterSpec;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.util.List;

public class RsaKeyPairGenerator extends AbstractKeyPairGenerator {
	private static final int KEY_TYPE_SOFTWARE = 0;
	private static final int KEY_TYPE_HARDWARE = 1;
	/**
	 * 0x10001 is 65537; it is used whenever no exponent comes from a spec.
	 */
	private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(0x10001L);

	public RsaKeyPairGenerator(SecurityContext context, List attributes, CryptoModule module) {
		super("RSA", context, attributes, module);
	}

	/**
	 * Because && binds tighter than ||, the size test and the FIPS test go together. For example,
	 * 512 bits outside FIPS gives 1, 512 bits in FIPS mode on a software module gives 0, and 4096
	 * bits on a PKCS11 device gives 1.
	 */
	private int selectKeyType(int keyBits) {
		// Keys below 1024 bits outside FIPS mode, and any key on a PKCS11 device, use key type 1.
		return keyBits < 1024 && !provider.isFipsMode() || module.getDeviceType().equals(Device.PKCS11.toString()) ? KEY_TYPE_HARDWARE : KEY_TYPE_SOFTWARE;
	}

	@Override
	AlgorithmParams buildParams(int keySize, SecureRandom random) {
		int keyType = selectKeyType(keySize);
		byte[] publicExpBytes = ByteUtil.toByteArray(PUBLIC_EXPONENT);
		AlgInputParams inParams = module.newAlgInputParams();
		inParams.set("keyType", keyType);
		inParams.set("keyBits", keySize);
		inParams.set("pubExp", publicExpBytes);
		return inParams;
	}

	@Override
	AlgorithmParams buildParams(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
		int keySize;
        byte[] publicExpBytes;
        BigInteger publicExp;
		byte[][] startVals = null;

		// A null spec means 2048 bits with exponent 65537.
		if (params == null) {
			keySize = 2048;
			publicExpBytes = ByteUtil.toByteArray(PUBLIC_EXPONENT);
		} else if (params instanceof RSAGenParameterSpec) {
			RSAGenParameterSpec parameterSpec = (RSAGenParameterSpec) params;
			keySize = parameterSpec.getModulusSize();
			publicExp = parameterSpec.getPublicExponent();
			publicExpBytes = ByteUtil.toByteArray(publicExp);
		} else if (params instanceof RSAKeyGenParameterSpec) {
			RSAKeyGenParameterSpec parameterSpec = (RSAKeyGenParameterSpec) params;
			keySize = parameterSpec.getKeysize();
			publicExp = parameterSpec.getPublicExponent();
			publicExpBytes = ByteUtil.toByteArray(publicExp);
		} else if (params instanceof RSAKeyGenTestParameterSpec) {
			RSAKeyGenTestParameterSpec parameterSpec = (RSAKeyGenTestParameterSpec) params;
			keySize = parameterSpec.getKeysize();
			publicExp = parameterSpec.getPublicExponent();
			publicExpBytes = ByteUtil.toByteArray(publicExp);

			// Index order is fixed as Xp1, Xp2, Xp, Xq1, Xq2, Xq; the array reaches the module as
			// "startVals" only for the test spec.
			startVals = new byte[6][];
			startVals[0] = parameterSpec.getXp1();
			startVals[1] = parameterSpec.getXp2();
			startVals[2] = parameterSpec.getXp();
			startVals[3] = parameterSpec.getXq1();
			startVals[4] = parameterSpec.getXq2();
			startVals[5] = parameterSpec.getXq();
		} else {
			throw new InvalidAlgorithmParameterException("Parameters not valid for key generation algorithm.");
		}

        // Size failures are rethrown as the checked InvalidAlgorithmParameterException, keeping
        // the message. For example, 1024 bits in FIPS mode fails with "at least 2048 bits".
        try {
    		configure(keySize, provider.isFipsMode());
        } catch(SecurityException e) {
        	throw new InvalidAlgorithmParameterException(e.getMessage());
        }
		int selectedKeyType = selectKeyType(keySize);
		AlgInputParams inParams = module.newAlgInputParams();
		inParams.set("keyType", selectedKeyType);
		inParams.set("keyBits", keySize);
		inParams.set("pubExp", publicExpBytes);
		if (startVals != null)
			inParams.set("startVals", startVals);
		return inParams;
	}

	@Override
	String algorithmName() {
		return "RSA";
	}

	@Override
	void configure(int keySize, boolean fipsMode) {
		// Bounds are inclusive: 2048–4096 in FIPS mode, 256–4096 otherwise, so 4097 is always
		// rejected.
		int minkeySize = fipsMode ? 2048 : 256;
		if (keySize < minkeySize || keySize > 4096)
			throw new SecurityException("RSA key size must be at least " + minkeySize + " bits and at most 4096 bits");
	}

    @Override
    void configure(AlgorithmParameterSpec params, boolean fipsMode) {
    }

	@Override
	public KeyPair generateKeyPair() {
		// An uninitialized generator defaults to 2048 bits and passes a null random source.
		if (!initialized)
			initialize(2048, null);
		KeyPair result = super.generateKeyPair();
		// The cast requires the parent to return an AbstractPrivateKey; only RSAPrivateKey.Ext
		// keys are reported as test results.
		AbstractPrivateKey privateKey = (AbstractPrivateKey) result.getPrivate();
		PrivateKey key = privateKey.getKey();
		if(key instanceof RSAPrivateKey.Ext)
			CryptoJ.setX931TestResult(RsaPrivateKeyOctets.toOctetStrings((RSAPrivateKey.Ext) key));
		return result;
	}
}
