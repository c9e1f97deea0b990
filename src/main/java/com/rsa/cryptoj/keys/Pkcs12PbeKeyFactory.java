/*
 * Binds the PBE factory to the PKCS12PBE name carried by its keys.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Pkcs12PbeKeyFactory extends PbeKeyFactory {
    public Pkcs12PbeKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PKCS12PBE", securityContext, acceptableAlgs);
    }
}
