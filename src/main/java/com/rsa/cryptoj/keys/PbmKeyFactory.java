/*
 * Binds the PBE factory to the PBM name carried by its keys.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbmKeyFactory extends PbeKeyFactory {
    public PbmKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBM", securityContext, acceptableAlgs);
    }
}
