package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.cmp.RevocationResponseMessage;

import java.math.BigInteger;

/**
 * Encapsulates a pair of Issuer and Serial Number ID values
 */
public class CertIdentifier implements RevocationResponseMessage.CertID {

    /**
     * The issuer and serial number are stored as given; neither is checked for null.
     */
    private final GeneralName issuer;
    private final BigInteger serialNumber;
    
    public CertIdentifier(GeneralName issuer, BigInteger serialNumber) {
        this.issuer = issuer;
        this.serialNumber = serialNumber;
    }

    @Override
    public GeneralName getIssuer() {
        return issuer;
    }
    
    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

}
