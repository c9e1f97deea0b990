/*
 * Validator for proofs carried as EnvelopedData; both methods throw UnsupportedOperationException,
 * so such requests cannot be checked here.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.ValidateParameters;

class EnvelopedDataPopValidator implements PopValidator {

	@Override
	public void validate() {
		throw new UnsupportedOperationException(
				"Validation of keys contained in EnvelopedData is not currently supported.");
	}

    @Override
    public void validate(ValidateParameters params) {
		throw new UnsupportedOperationException(
				"Validation of keys contained in EnvelopedData is not currently supported.");
	}
    
}
