/*
 * Supplies the Diffie-Hellman parts of the shared key-agreement flow. It gives the name used to
 * import and wrap keys, the size rules that init applies to the key's prime and sub-prime, and a
 * check that any DHParameterSpec from the caller has the same prime and generator as the private
 * key.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.DHPrivateKey;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PQGParams;
import com.rsa.crypto.PrivateKey;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.spec.DHParameterSpec;

public class DhKeyAgreement
extends KeyAgreementBase
implements Cloneable {
    public DhKeyAgreement(SecurityContext context, List options) {
        super("DH", context, options);
    }

    @Override
    String getAlgorithmName() {
        return "DH";
    }

    @Override
    void validateParams(DomainParams domainParams, boolean fipsMode) {
        PQGParams pqgParams = (PQGParams)domainParams;
        int primeBits = pqgParams.getP().getBitLength();
        // Example: a 1024-bit prime passes outside FIPS mode, where 256 to 4096 bits are allowed,
        // but fails in FIPS mode, where the floor is 2048. The 4096-bit ceiling holds in both
        // modes.
        int minPrimeBits = fipsMode ? 2048 : 256;
        if (fipsMode) {
            // Only FIPS mode requires a sub-prime q, and it must have at least 224 bits. Outside
            // FIPS mode q may be absent.
            if (pqgParams.getQ() == null) {
                throw new InvalidKeyException("Missing sub-prime parameter");
            }
            if (pqgParams.getQ().getBitLength() < 224) {
                throw new InvalidKeyException("Invalid sub-prime length.");
            }
        }
        if (primeBits < minPrimeBits || primeBits > 4096) {
            throw new InvalidKeyException("Invalid prime length.");
        }
    }

    @Override
    void checkParamSpec(AlgorithmParameterSpec paramSpec, PrivateKey privateKey) throws InvalidAlgorithmParameterException {
        if (paramSpec == null) {
            return;
        }
        if (!(paramSpec instanceof DHParameterSpec)) {
            throw new InvalidAlgorithmParameterException("Invalid algorithm parameters.");
        }
        DHParameterSpec dhSpec = (DHParameterSpec)paramSpec;
        PQGParams pqgParams = ((DHPrivateKey)privateKey).getParams();
        // The key's prime is rebuilt as a non-negative BigInteger from its octet string so it can
        // be compared with the spec's value. Only p and g are compared; the spec's private-value
        // length is not checked.
        if (!dhSpec.getP().equals(new BigInteger(1, pqgParams.getP().toOctetString()))) {
            throw new InvalidKeyException("Parameters do not match key parameters.");
        }
        if (!dhSpec.getG().equals(new BigInteger(1, pqgParams.getG().toOctetString()))) {
            throw new InvalidKeyException("Parameters do not match key parameters.");
        }
    }
}
