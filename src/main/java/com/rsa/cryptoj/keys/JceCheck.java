/*
 * Reports whether the installed JCE policy allows full-strength keys. It tries to set up a 256-bit
 * AES cipher through this library's provider, and caches the answer in a static flag after the
 * first successful probe.
 */
package com.rsa.cryptoj.keys;

import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class JceCheck {
    private static Boolean available;

    public static synchronized boolean isAvailable() {
        // The probe runs only while the flag is null. Because the method is synchronized,
        // concurrent first calls cannot probe twice.
        if (available == null) {
            available = JceCheck.probeJce();
        }
        return available;
    }

    // A 256-bit AES key is rejected when only the restricted JCE policy is installed.
    private static boolean probeJce() {
        com.rsa.jsafe.provider.JsafeJCE provider = new com.rsa.jsafe.provider.JsafeJCE();
        boolean unrestricted = true;
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(new byte[32], "AES");
            Cipher.getInstance("AES", provider).init(1, secretKeySpec);
        }
        catch (InvalidKeyException invalidKeyException) {
            unrestricted = false;
        }
        catch (Exception exception) {
            throw new SecurityException("JCE is not installed properly", exception);
        }
        return unrestricted;
    }
}
