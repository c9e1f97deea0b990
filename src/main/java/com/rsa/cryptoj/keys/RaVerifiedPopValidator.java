/*
 * Validator for the RA-verified proof choice; the request holds nothing to check, so both methods
 * throw InsufficientValidationInfoException with validity unknown.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;

class RaVerifiedPopValidator implements PopValidator {

	@Override
	public void validate() throws InsufficientValidationInfoException {
		throw new InsufficientValidationInfoException("Validity Unknown: request contains RA-Verified Proof-Of-Possession.");
	}
    
    @Override
    public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
        throw new InsufficientValidationInfoException("Validity Unknown: request contains RA-Verified Proof-Of-Possession.");
    }

}
