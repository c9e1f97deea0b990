/*
 * Defines an RSA PSS signature whose digest and MGF1 digest are both named "SHA512-256".
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssSha512256Signature extends RsaPssSignature {

    public RsaPssSha512256Signature(SecurityContext context, List types) {
        super("SHA512-256/RSAPSS/MGF1/SHA512-256", "SHA512-256withRSAandMGF1", "SHA512-256", context, types);
        // Names are compared as strings ignoring case, so a caller's spec must use the spelling
        // "SHA512-256" to match.
        pssParams = new PSSParameterSpec("SHA512-256", "MGF1", new MGF1ParameterSpec("SHA512-256"), PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }

}
