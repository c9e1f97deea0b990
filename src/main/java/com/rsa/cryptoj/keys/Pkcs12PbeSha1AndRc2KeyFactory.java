/*
 * Binds the PBE factory to the PKCS12PBEWithSHA1AndRC2 name carried by the keys it makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pkcs12PbeSha1AndRc2KeyFactory extends PbeKeyFactory {
    public Pkcs12PbeSha1AndRc2KeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PKCS12PBEWithSHA1AndRC2", securityContext, acceptableAlgs);
    }
}
