/*
 * Creates an RC4 stream cipher; all its behavior comes from CipherBase.
 */
package com.rsa.cryptoj.keys;

import java.util.List;

public class Rc4Cipher extends CipherBase
{
    public Rc4Cipher(final SecurityContext securityContext, final List list) {
        super("RC4", securityContext, list);
    }
}
