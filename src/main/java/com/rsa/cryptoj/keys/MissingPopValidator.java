/*
 * Validator installed when a request carries no proof of possession; both methods throw
 * InsufficientValidationInfoException, reporting validity as unknown rather than as failed.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;

class MissingPopValidator implements PopValidator {

	@Override
	public void validate() throws InsufficientValidationInfoException {
		throw new InsufficientValidationInfoException("Validity Unknown: request does not contain a Proof-Of-Possession.");
	}
    
    @Override
    public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
        throw new InsufficientValidationInfoException("Validity Unknown: request does not contain a Proof-Of-Possession.");
    }

}
