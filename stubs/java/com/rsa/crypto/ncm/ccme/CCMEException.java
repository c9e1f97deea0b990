// Stand-in for a type of the native / PKCS#11 crypto module (com.rsa.crypto.ncm), which can't be had. The device is
// absent here (NativeModuleLoader reports it so), so nothing makes instances; callers only compile against it.
package com.rsa.crypto.ncm.ccme;

/**
 * An error reported by the native library, with its error code.
 */
public class CCMEException extends RuntimeException {
    private final int errorCode;

    public CCMEException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
