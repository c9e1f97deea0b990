/*
 * Binds the PBE factory to the PBEWithSHA1AndDES name carried by the keys it makes.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class PbeWithSha1AndDesKeyFactory extends PbeKeyFactory {
    public PbeWithSha1AndDesKeyFactory(SecurityContext securityContext, List acceptableAlgs) {
        super("PBEWithSHA1AndDES", securityContext, acceptableAlgs);
    }
}
