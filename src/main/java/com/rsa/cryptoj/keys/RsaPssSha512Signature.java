/*
 * Defines an RSA PSS signature that hashes with SHA-512 and masks with MGF1 over SHA-512.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssSha512Signature extends RsaPssSignature {

    public RsaPssSha512Signature(SecurityContext context, List types) {
        super("SHA512/RSAPSS/MGF1/SHA512", "SHA512withRSAandMGF1", "SHA512", context, types);
        // Later specs must match these digest and MGF names, or the JDK default ones. Salt length
        // 20 and trailer field 1 come from the default.
        pssParams = new java.security.spec.PSSParameterSpec("SHA-512", "MGF1", MGF1ParameterSpec.SHA512, PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }

}
