package com.rsa.securidlib.crypto.engine;

import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;

import java.util.Vector;

/**
 * Interface for the cryptographic backend.
 */
public interface CryptoBackend {
    
    /**
     * Decrypt data with the given key.
     */
    public byte[] decrypt(byte[] ct, byte[] key) throws DecryptFailException;
    
    /**
     * Encrypt data with the given key.
     */
    public byte[] encrypt(byte[] pt, byte[] key);

    /**
     * Overwrite the content of a byte array.
     */
    public void erase(byte[] oldData);
    
    /**
     * Specify the seed value to be used.
     */
    public void setSeed(byte[] seed) throws EncryptFailException;
    
    /**
     * Both list calls can fail with DeviceIDInaccessibleException. This interface does not fix the
     * element type of the raw Vector they return.
     */
    public Vector getDeviceList() throws DeviceIDInaccessibleException;
 
    public Vector getTokenList() throws DeviceIDInaccessibleException;
}
