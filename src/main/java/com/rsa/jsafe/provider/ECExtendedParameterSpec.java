package com.rsa.jsafe.provider;

import java.math.BigInteger;
import java.security.spec.ECParameterSpec;
import java.security.spec.EllipticCurve;

/**
 * EC domain parameters whose generator is verifiable, with the digest the curve was generated with.
 */
public class ECExtendedParameterSpec extends ECParameterSpec {

    private final String curveDigest;

    public ECExtendedParameterSpec(EllipticCurve curve, ECPointVerifiable generator, BigInteger order,
            int cofactor, String curveDigest) {
        // ECParameterSpec keeps the generator it is given, so a later cast to ECPointVerifiable
        // succeeds.
        super(curve, generator, order, cofactor);
        this.curveDigest = curveDigest;
    }

    public ECPointVerifiable getGeneratorVerifiable() {
        // The constructor accepts only an ECPointVerifiable, so this cast cannot fail.
        return (ECPointVerifiable) getGenerator();
    }

    public String getCurveDigest() {
        return curveDigest;
    }
}
