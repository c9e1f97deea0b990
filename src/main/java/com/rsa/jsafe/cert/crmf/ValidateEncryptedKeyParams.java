package com.rsa.jsafe.cert.crmf;

import com.rsa.jsafe.cert.ValidateParameters;
import java.security.PrivateKey;

/**
 * Validates a proof of possession by encrypted key with the key that decrypts it.
 */
public class ValidateEncryptedKeyParams implements ValidateParameters {

    private final PrivateKey decryptKey;

    public ValidateEncryptedKeyParams(PrivateKey decryptKey) {
        // The key is stored as given; validation decrypts the proven key with it.
        this.decryptKey = decryptKey;
    }

    public PrivateKey getDecryptKey() {
        return decryptKey;
    }
}
