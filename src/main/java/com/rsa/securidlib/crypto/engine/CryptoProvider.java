package com.rsa.securidlib.crypto.engine;

import com.rsa.securidlib.crypto.CbcMac;
import com.rsa.securidlib.exceptions.CryptoInitializationException;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.DeviceIDInaccessibleException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import java.util.Vector;

import lombok.SneakyThrows;

/**
 * Process-wide singleton that forwards every call to one backend, set once through setBackend.
 * Until a backend is set, calls do nothing or return null.
 */
public final class CryptoProvider implements CryptoBackend {
    private static final String className = "com.rsa.securidlib.k.f.ee";
    private CryptoBackend delegate = null;
    private static CryptoProvider instance = null;

    private CryptoProvider() {
    }
    
    /**
     * Get an instance of the CryptoProvider.
     */
    public static synchronized CryptoProvider getInstance() {
        // The method's class lock guards lazy creation, so concurrent first calls share one
        // instance.
        if (instance == null) {
            instance = new CryptoProvider();
        }
        return instance;
    }

    /**
     * Derive a key from the given material through a chain of MACs.
     */
    @SneakyThrows
    public static byte[] mixBytes(byte[] keyMaterial) {
        byte[] msg = null;
        byte[] result = null;
        // Keeps length * 3 within int range for the quarter arithmetic below.
        if (keyMaterial.length > (Integer.MAX_VALUE / 3)) {
            throw new InvalidParameterException();
        }
        CbcMac cmac;
        // Empty input skips every MAC and yields null.
        if (keyMaterial.length > 0) {
            cmac = new CbcMac();
            msg = cmac.computeMac(keyMaterial);
            int newLen = msg.length;
            // Each round MACs the previous MAC followed by a slice of the input: first the leading
            // half (h = L >> 1 bytes), then a rear slice, then the middle half.
            int tmpLen = keyMaterial.length >> 1;
            int len = newLen + tmpLen; // mac length plus half of the input
            byte[] tmp = new byte[len];
            System.arraycopy(msg, 0, tmp, 0, newLen);
            System.arraycopy(keyMaterial, 0, tmp, newLen, tmpLen);
            msg = cmac.computeMac(tmp);
            newLen = msg.length;
            // Create a new key
            len = newLen + keyMaterial.length - tmpLen;
            // The rear slice is L - h bytes starting at L - h - 1. For 401 bytes, h = 200, so 201
            // bytes are copied from offset 200.
            tmp = new byte[len];
            System.arraycopy(msg, 0, tmp, 0, newLen);
            // Copy the rear part of the input into the new key
            System.arraycopy(keyMaterial, keyMaterial.length - tmpLen - 1, tmp, newLen, keyMaterial.length - tmpLen);
            msg = cmac.computeMac(tmp);
            newLen = msg.length;
            tmpLen = keyMaterial.length >> 2;
            // For 401 bytes: (1203 >> 2) - (401 >> 2) = 300 - 100 = 200 middle bytes, taken from
            // offset 100, follow the MAC.
            len = newLen + ((keyMaterial.length * 3) >> 2) - (keyMaterial.length >> 2);
            tmp = new byte[len];
            System.arraycopy(msg, 0, tmp, 0, newLen);
            // Copy the input bytes from 25% to 75% to the end of the new key
            System.arraycopy(keyMaterial, keyMaterial.length >> 2, tmp, newLen, ((keyMaterial.length * 3) >> 2) - (keyMaterial.length >> 2));
            result = cmac.computeMac(tmp);
        }
	return result;
    }

    /**
     * Return if this provider is ready to receive requests.
     */
    public final boolean isReady() {
        return delegate != null;
    }
    
    /**
     * Implement CryptoBackend.decrypt
     *
     * @param ct Data to be decrypted
     * @param key Key protecting the stored data
     *
     */
    public final byte[] decrypt(byte[] ct, byte[] key) throws DecryptFailException {
        byte[] result = null;
        if (delegate != null) {
            // Calls into one backend are serialized by locking on that backend object.
            synchronized(delegate) {
                result = delegate.decrypt(ct, key);
            }
        }
        return result;
    }

    /**
     * Fetch the list of available devices.
     *
     */
    public final Vector getDeviceList() throws DeviceIDInaccessibleException {
        Vector result = null;
        if (delegate != null) {
            result = delegate.getDeviceList();
        }
        return result;
    }
    
    /**
     * Fetch the list of available tokens.
     *
     */
    public final Vector getTokenList() throws DeviceIDInaccessibleException {
        Vector result = null;
        if (delegate != null) {
            result = delegate.getTokenList();
        }
        return result;
    }

    /**
     * Set the backend that serves the requests; it can be set only once.
     */
    public final void setBackend(CryptoBackend cryptoHandler) throws CryptoInitializationException, InvalidParameterException {
        // Rejects delegating to itself, which would recurse without end, and rejects any second
        // backend.
        if (cryptoHandler == this)
            throw new CryptoInitializationException();
        if (delegate != null)
            throw new CryptoInitializationException();
        if (cryptoHandler == null)
            throw new InvalidParameterException();
        this.delegate = cryptoHandler;
    }

    /**
     * Implement CryptoBackend.erase
     */
    public final void erase(byte[] oldData) {
        if (delegate != null) {
            synchronized(delegate) {
                delegate.erase(oldData);
            }
        }
    }

    /**
     * Implement CryptoBackend.encrypt
     *
     * @param pt Data to be encrypted
     * @param key Key protecting the stored data
     *
     */
    public final byte[] encrypt(byte[] pt, byte[] key) {
        byte[] result = null;
        if (delegate != null) {
            synchronized(delegate) {
                result = delegate.encrypt(pt, key);
            }
        }
        return result;
    }

    /**
     * Specify the seed value to be used.
     */
    public final void setSeed(byte[] seed) throws EncryptFailException {
        if (delegate != null) {
            synchronized(delegate) {
                delegate.setSeed(seed);
            }
        }
    }
    
}
