/*
 * Base for password-based HMAC engines. It requires a PBEParameterSpec at init and turns its salt
 * and iteration count into input params from the first candidate device able to build them. The
 * MAC is always selected through ModuleSelector.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;
import java.util.List;

import javax.crypto.spec.PBEParameterSpec;

public abstract class PbeHmacBase extends IncrementalCipher {
	
	public PbeHmacBase(String algName, SecurityContext factory, List candidates) {
		super(algName, factory, candidates, null);
	}

	@Override
	protected AlgInputParams createAlgInputParams(AlgorithmParameterSpec spec)
			throws InvalidAlgorithmParameterException {
		if (spec == null || !(spec instanceof PBEParameterSpec)) {
			throw new InvalidAlgorithmParameterException(
					"PBE Parameters are required for PBE HMAC.");
		}
		PBEParameterSpec pbeSpec = (PBEParameterSpec) spec;
		byte[] salt = pbeSpec.getSalt();
		int iterCount = pbeSpec.getIterationCount();

		if (salt == null || salt.length == 0)
			throw new InvalidAlgorithmParameterException("Salt not specified.");

		// A count of zero passes this check, and the set call below then leaves out the iterCount
		// entry.
		if (iterCount < 0)
			throw new InvalidAlgorithmParameterException(
					"Iteration count must be positive.");

		// Devices are tried in list order, and one whose module lookup throws ModuleException is
		// skipped. An empty list, or failure on every device, ends in the exception below.
		for (Iterator iter = candidates.iterator(); iter.hasNext();) {
			Device d = (Device) iter.next();
			try {
				AlgInputParams aip = CryptoModuleFactory.getModule(factory, d).newAlgInputParams();
				aip.set("salt", salt);
				if (iterCount > 0)
					aip.set("iterCount", iterCount);
				return aip;
			} catch (ModuleException ignored) {
			}
		}
		throw new InvalidAlgorithmParameterException(
				"PBHMAC algorithm parameters not supported on any devices.");
	}

	/** The key is the module's password key (see SecretKeyWrapper.fromKeyWithModule). */
	@Override
	String getAlgName() {
		return "PBHMAC";
	}

	@Override
	void checkKey(Key key) throws InvalidKeyException {
		// The test is a case-insensitive substring match, so "PBEWithHmacSHA1" passes and
		// "HmacSHA1" throws.
		if (key.getAlgorithm().toUpperCase().indexOf("PB") < 0) {
			throw new InvalidKeyException(MacEngine.invalidKeyMessage);
		}
	}
}
