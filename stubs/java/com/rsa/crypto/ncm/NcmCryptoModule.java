// Stand-in for the native crypto module type (com.rsa.crypto.ncm), which can't be had. No instance exists here.
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;

public interface NcmCryptoModule extends CryptoModule {
    int getModuleType();
}
