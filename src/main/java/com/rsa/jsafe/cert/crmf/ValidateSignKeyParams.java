package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.ValidateParameters;

/**
 * Validates a MAC-based proof of possession with the secret shared with the requester.
 */
public class ValidateSignKeyParams implements ValidateParameters {

    private final char[] sharedSecret;

    public ValidateSignKeyParams(char[] sharedSecret) {
        // The array is kept, not copied, so clearing it afterwards also clears it here.
        this.sharedSecret = sharedSecret;
    }

    public char[] getSharedSecret() {
        return sharedSecret;
    }
}
