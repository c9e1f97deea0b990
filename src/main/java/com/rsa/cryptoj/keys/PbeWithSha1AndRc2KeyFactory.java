/*
 * Binds the PBE factory to the PBEWithSHA1AndRC2 name carried by the keys it makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeWithSha1AndRc2KeyFactory extends PbeKeyFactory {
    public PbeWithSha1AndRc2KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithSHA1AndRC2", securityContext, acceptableAlgs);
    }

}
