/*
 * Defines an RSA PSS signature with digest name "NONE" and an MGF1 mask over SHA-384.
 */
package com.rsa.cryptoj.keys;

import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.List;

public class RsaPssNoDigestSha384Signature extends RsaPssSignature {

    public RsaPssNoDigestSha384Signature(SecurityContext context, List types) {
        super("NODIGEST/RSAPSS/MGF1/SHA384", "NONEwithRSAPSSwithSHA384", "NONE", context, types);
        // Later specs must match these digest and MGF names, or the JDK default ones. Salt length
        // 20 and trailer field 1 come from the JDK default.
        pssParams = new PSSParameterSpec("None", "MGF1", MGF1ParameterSpec.SHA384, PSSParameterSpec.DEFAULT.getSaltLength(),
                PSSParameterSpec.DEFAULT.getTrailerField());
    }
}
