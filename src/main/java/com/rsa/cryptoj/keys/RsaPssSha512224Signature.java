/*
 * Defines an RSA PSS signature whose digest and MGF1 digest are both named "SHA512-224".
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssSha512224Signature extends RsaPssSignature {

    public RsaPssSha512224Signature(SecurityContext context, List types) {
        super("SHA512-224/RSAPSS/MGF1/SHA512-224", "SHA512-224withRSAandMGF1", "SHA512-224", context, types);
        // Names are compared as strings ignoring case, so a caller's spec must use the spelling
        // "SHA512-224" to match.
        pssParams = new PSSParameterSpec("SHA512-224", "MGF1", new MGF1ParameterSpec("SHA512-224"), PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }

}
