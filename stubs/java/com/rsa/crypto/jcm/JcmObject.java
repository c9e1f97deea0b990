// Part of the stand-in for the separately shipped Java crypto module (JCM 6.25): the base of the module's objects
// that copy by a plain clone and hold nothing to clear beyond what a subclass clears itself.
package com.rsa.crypto.jcm;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.SensitiveData;

abstract class JcmObject implements SensitiveData, Cloneable {
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new CryptoException("Object.clone() unexpectedly threw CloneNotSupportedException.");
        }
    }

    public void clearSensitiveData() {
    }
}
