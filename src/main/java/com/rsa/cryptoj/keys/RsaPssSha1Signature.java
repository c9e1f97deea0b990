/*
 * Defines an RSA PSS signature that hashes with SHA-1 and masks with MGF1 over SHA-1.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

/**
 * RSA PSS SHA1 Signature.
 *
 */
public class RsaPssSha1Signature extends RsaPssSignature {
    public RsaPssSha1Signature(SecurityContext context, List types) {
        super("SHA1/RSAPSS/MGF1/SHA1", "SHA1withRSAandMGF1", "SHA1", context, types);
        // These names equal those of PSSParameterSpec.DEFAULT. So for this class the default check
        // and the current check accept exactly the same specs.
        pssParams = new PSSParameterSpec("SHA-1", "MGF1", MGF1ParameterSpec.SHA1, PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }
}
