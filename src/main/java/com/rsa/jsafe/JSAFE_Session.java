package com.rsa.jsafe;

import com.rsa.crypto.CryptoModule;

/**
 * A session open on a PKCS #11 token: JSAFE objects bound to it run on its crypto module.
 */
@Deprecated
public interface JSAFE_Session {

    /**
     * The module that objects bound to this session run on.
     */
    @Deprecated
    CryptoModule getCryptoModule();
}
