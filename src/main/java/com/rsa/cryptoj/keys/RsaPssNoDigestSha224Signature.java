/*
 * Defines an RSA PSS signature with digest name "NONE" and an MGF1 mask over SHA-224.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssNoDigestSha224Signature extends RsaPssSignature {

    public RsaPssNoDigestSha224Signature(SecurityContext context, List types) {
        super("NODIGEST/RSAPSS/MGF1/SHA224", "NONEwithRSAPSSwithSHA224", "NONE", context, types);
        // The MGF1 spec is built from the name "SHA-224". Later specs must match these names or
        // the JDK default ones. Salt length and trailer field keep the JDK defaults.
        pssParams = new PSSParameterSpec("None", "MGF1", new MGF1ParameterSpec("SHA-224"), PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }
}
