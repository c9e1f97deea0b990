/*
 * Holds the elliptic-curve rules shared by the ECDH and ECDHC agreements. A named
 * ECGenParameterSpec is matched by mapping its name to the internal curve name. A full
 * ECParameterSpec is matched by converting the key's parameters to a spec and comparing them field
 * by field. FIPS mode limits the field size and the cofactor.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.InvalidKeyException;
import com.rsa.crypto.PrivateKey;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

public abstract class EcKeyAgreement
extends KeyAgreementBase {
    public EcKeyAgreement(String algorithm, SecurityContext context, List options) {
        super(algorithm, context, options);
    }

    /**
     * Converts the key's params first so that the JCE equals methods compare curve, order and
     * generator. The cofactor is compared as an int.
     */
    private boolean curveMatches(ECParameterSpec spec, ECParams ecParams) {
        ECParameterSpec keySpec = ParamsConverter.toECSpec(ecParams);
        return spec.getCurve().equals(keySpec.getCurve()) && spec.getCofactor() == keySpec.getCofactor() && spec.getOrder().equals(keySpec.getOrder()) && spec.getGenerator().equals(keySpec.getGenerator());
    }

    /**
     * Both variants import and wrap keys under "EC". The algorithm passed to the constructor only
     * selects the module agreement.
     */
    @Override
    String getAlgorithmName() {
        return "EC";
    }

    // In FIPS mode the largest allowed cofactor grows with the field size.
    @Override
    void validateParams(DomainParams domainParams, boolean fipsMode) {
        if (!fipsMode) {
            return;
        }
        ECParams ecParams = (ECParams)domainParams;
        int fieldSize = ecParams.getFieldSize();
        int cofactor = ecParams.getCofactor();
        // Example in FIPS mode: a 256-bit field allows a cofactor up to 16 and a 384-bit field
        // allows up to 24. A field under 224 bits fails whatever its cofactor.
        if (fieldSize < 224) {
            throw new InvalidParameterException();
        }
        if (fieldSize < 256) {
            if (cofactor > 14) {
                throw new InvalidParameterException();
            }
        } else if (fieldSize < 384) {
            if (cofactor > 16) {
                throw new InvalidParameterException();
            }
        } else if (fieldSize < 512) {
            if (cofactor > 24) {
                throw new InvalidParameterException();
            }
        } else if (cofactor > 32) {
            throw new InvalidParameterException();
        }
    }

    @Override
    void checkParamSpec(AlgorithmParameterSpec paramSpec, PrivateKey privateKey) throws InvalidAlgorithmParameterException {
        if (paramSpec == null) {
            return;
        }
        if (paramSpec instanceof ECGenParameterSpec) {
            ECParams ecParams = ((ECPrivateKey)privateKey).getParams();
            // A null result from the name mapping is rejected like a mismatch. The comparison with
            // the key's curve name ignores case.
            String curveName = CurveNames.toInternalName(((ECGenParameterSpec)paramSpec).getName());
            if (curveName == null || !curveName.equalsIgnoreCase(ecParams.getCurveName())) {
                throw new InvalidKeyException("Algorithm parameters don't match parameter in key.");
            }
        } else if (paramSpec instanceof ECParameterSpec) {
            if (!this.curveMatches((ECParameterSpec)paramSpec, ((ECPrivateKey)privateKey).getParams())) {
                throw new InvalidKeyException("Algorithm parameters don't match parameter in key.");
            }
        } else {
            // Any other spec type, a DHParameterSpec for example, is refused with a parameter
            // error rather than a key error.
            throw new InvalidAlgorithmParameterException("Invalid ECDH algorithm parameters.");
        }
    }
}
