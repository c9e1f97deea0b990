/*
 * Defines an RSA PSS signature with digest name "NONE" and an MGF1 mask named "SHA512-256".
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssNoDigestSha512256Signature extends RsaPssSignature {

    public RsaPssNoDigestSha512256Signature(SecurityContext context, List types) {
        super("NODIGEST/RSAPSS/MGF1/SHA512-256", "NONEwithRSAPSSwithSHA512-256", "NONE", context, types);
        // Names are compared as strings, so a caller's spec must spell the MGF1 digest
        // "SHA512-256" exactly to match. Salt length and trailer field keep the JDK defaults.
        pssParams = new java.security.spec.PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA512-256"), PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }

}
