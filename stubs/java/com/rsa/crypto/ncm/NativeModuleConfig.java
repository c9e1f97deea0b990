// Stand-in for the native crypto module's configuration type (com.rsa.crypto.ncm), which can't be had. No instance
// exists here, since NativeModuleLoader reports the device absent.
package com.rsa.crypto.ncm;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ModuleConfig;

public interface NativeModuleConfig extends ModuleConfig {
    CryptoModule newCryptoModuleForMode(int mode, String role, String auth, char[] cert);
}
