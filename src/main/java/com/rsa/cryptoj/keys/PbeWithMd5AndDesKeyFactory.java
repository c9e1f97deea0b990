/*
 * Binds the PBE factory to the PBEWithMD5AndDES name carried by the keys it makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeWithMd5AndDesKeyFactory extends PbeKeyFactory {
    public PbeWithMd5AndDesKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithMD5AndDES", securityContext, acceptableAlgs);
    }
}
