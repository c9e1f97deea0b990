/*
 * Validator for the subsequentMessage proof choice, where possession is shown in a later exchange;
 * both methods throw InsufficientValidationInfoException because this request alone cannot settle
 * validity.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.InsufficientValidationInfoException;
import com.rsa.jsafe.cert.ValidateParameters;

class SubsequentMessagePopValidator implements PopValidator {

	@Override
	public void validate() throws InsufficientValidationInfoException {
		throw new InsufficientValidationInfoException(
				"Validity Unknown: unable to validate request with POPOPrivKey using"
						+ "the subsequentMessage indicator.");
	}
    @Override
    public void validate(ValidateParameters params) throws InsufficientValidationInfoException {
        throw new InsufficientValidationInfoException(
                "Validity Unknown: unable to validate request with POPOPrivKey using"
                + "the subsequentMessage indicator.");
    }
}
