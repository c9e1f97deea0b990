/*
 * Defines an RSA PSS signature that hashes with SHA-256 and masks with MGF1 over SHA-256.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssSha256Signature extends RsaPssSignature {
    public RsaPssSha256Signature(SecurityContext context, List types) {
        super("SHA256/RSAPSS/MGF1/SHA256", "SHA256withRSAandMGF1", "SHA256", context, types);
        // Later specs must match these digest and MGF names, or the JDK default ones. Salt length
        // 20 and trailer field 1 come from the default.
        pssParams = new java.security.spec.PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }
}
