/*
 * Defines an RSA PSS signature that hashes with SHA-384 and masks with MGF1 over SHA-384.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssSha384Signature extends RsaPssSignature {

    public RsaPssSha384Signature(SecurityContext context, List types) {
        super("SHA384/RSAPSS/MGF1/SHA384", "SHA384withRSAandMGF1", "SHA384", context, types);
        // Later specs must match these digest and MGF names, or the JDK default ones. Salt length
        // 20 and trailer field 1 come from the default.
        pssParams = new java.security.spec.PSSParameterSpec("SHA-384", "MGF1", MGF1ParameterSpec.SHA384, PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }

}
