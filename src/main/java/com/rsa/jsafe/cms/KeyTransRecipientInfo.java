package com.rsa.jsafe.cms;

import java.math.BigInteger;
import java.security.spec.AlgorithmParameterSpec;
import javax.security.auth.x500.X500Principal;

/**
 * A recipient whose key is transported with its public key, named by issuer and serial number
 * or by subject key identifier.
 */
public interface KeyTransRecipientInfo extends RecipientInfo {

    /**
     * The issuer with serial number, or else the subject key identifier, names the recipient's
     * certificate.
     */
    X500Principal getIssuer();

    BigInteger getSerialNumber();

    byte[] getSubjectKeyIdentifier();

    void setParamSpec(AlgorithmParameterSpec paramSpec);
}
