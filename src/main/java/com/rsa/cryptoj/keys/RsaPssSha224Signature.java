/*
 * Defines an RSA PSS signature that hashes with SHA-224 and masks with MGF1 over SHA-224.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssSha224Signature extends RsaPssSignature {
    public RsaPssSha224Signature(SecurityContext context, List types) {
        super("SHA224/RSAPSS/MGF1/SHA224", "SHA224withRSAandMGF1", "SHA224", context, types);
        // The MGF1 spec is built from the name "SHA-224". A caller's spec must use these
        // spellings, ignoring case, or the JDK default names.
        pssParams = new java.security.spec.PSSParameterSpec("SHA-224", "MGF1", new MGF1ParameterSpec("SHA-224"), PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }
}
