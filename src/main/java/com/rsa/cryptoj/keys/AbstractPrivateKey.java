/*
 * Wraps a crypto-module private key as a java.security.PrivateKey, together with the module that
 * produced it and an optional algorithm name. Subclasses supply getEncoded. Equality and the hash
 * code are both computed from that encoding, so two keys with the same bytes compare equal and
 * hash alike, whatever their concrete class. clear and clone act on the wrapped key.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;

import java.security.PrivateKey;
import java.util.Arrays;
import java.util.zip.CRC32;

public abstract class AbstractPrivateKey implements Clearable, Cloneable, PrivateKey {
    protected com.rsa.crypto.PrivateKey key;
    private String algorithmName;
    private CryptoModule module;

    AbstractPrivateKey(com.rsa.crypto.PrivateKey key, CryptoModule module) {
        this.key = key;
        this.module = module;
    }

    AbstractPrivateKey(com.rsa.crypto.PrivateKey key, String algorithm, CryptoModule module) {
        this.key = key;
        this.algorithmName = algorithm;
        this.module = module;
    }

    @Override
    public void clear() {
        key.clearSensitiveData();
    }

    public com.rsa.crypto.PrivateKey getKey() {
        return key;
    }

    public CryptoModule getModule() {
        return module;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // super.clone copies the reference to the wrapped key, so the next line replaces it with
        // the wrapped key's own clone, while the module reference stays shared.
        AbstractPrivateKey result = (AbstractPrivateKey)super.clone();
        result.key = (com.rsa.crypto.PrivateKey)key.clone();
        result.module = module;
        return result;
    }

    @Override
    public final boolean equals(Object object) {
        // The instanceof test already rejects null, and any PrivateKey implementation can pass,
        // not only subclasses of this class.
        if (object == null || !(object instanceof java.security.PrivateKey)) {
            return false;
        }
        if (this == object) {
            return true;
        }
        PrivateKey key = (PrivateKey)object;
        // Arrays.equals compares the encodings byte by byte, and it also reports two null
        // encodings as equal.
        return Arrays.equals(getEncoded(), key.getEncoded());
    }

    @Override
    public String getAlgorithm() {
        // A name given at construction wins; otherwise the wrapped key's own algorithm name is
        // reported.
        return algorithmName == null ? key.getAlg() : algorithmName;
    }

    @Override
    public abstract byte[] getEncoded();

    @Override
    public String getFormat() {
        return "PKCS#8";
    }

    @Override
    public int hashCode() {
        // The CRC32 of the encoding is cut to an int. Equal encodings give equal checksums, which
        // keeps this consistent with equals.
        CRC32 crc = new CRC32();
        crc.update(getEncoded());
        return (int)crc.getValue();
    }

}
