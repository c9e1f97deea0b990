package com.rsa.securidlib.crypto.engine;

/**
 * Marker interface for key-store handles.
 */
public interface CryptoHandle {
}
