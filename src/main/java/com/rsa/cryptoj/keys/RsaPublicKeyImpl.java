/*
 * RSA public key on the JSAFE_PublicKey API. It can wrap an existing module key or start empty and
 * be filled by setKeyData. It handles "RSAPublicKey" (modulus and exponent as separate octet
 * strings), "RSAPublicKeyBER" (one BER encoding, cached as raw data) and "KeyToken" (manufacturer
 * id and key id of a device key). The set formats are always listed; the get formats appear only
 * once a key is present.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.RSAPublicKey;
import com.rsa.jsafe.JSAFE_InvalidKeyException;
import com.rsa.jsafe.JSAFE_PublicKey;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * RSA implementation of {@link JSAFE_PublicKey}.
 */
public final class RsaPublicKeyImpl extends JSAFE_PublicKey {
    static final String FORMAT_RSA_PUBLIC_KEY = "RSAPublicKey";

    static final String FORMAT_RSA_PUBLIC_KEY_BER = "RSAPublicKeyBER";

    RsaPublicKeyImpl(CryptoModule module, PublicKey pubKey) {
        // The algorithm name is taken from the wrapped key.
        super(module, pubKey.getAlg());
        publicKey = pubKey;
    }

    // This is for a Set style operation, we have no internal key at this
    // stage.
    RsaPublicKeyImpl(CryptoModule module, String algorithm) {
        super(module, algorithm);
    }

    @Override
    protected boolean isCompatible() {
        // Always reports false.
        return false;
    }

    @Override
    public DomainParams getDomainParams() {
        return null;
    }

    /**
     * Both the modulus and the public exponent are written out here.
     */
    @Override
    protected byte[] encodeKey() {
        // The encoded form is the BER encoding of the modulus and public exponent.
        return KeyCodec.encodeRsaPublicKey((RSAPublicKey) publicKey, null);
    }

    // Returns the BER encoded key.
    public byte[][] getBerKeyData() {
        // Without a key, an empty array is returned rather than an exception.
        if (publicKey == null) {
            return new byte[0][];
        }
        // The BER encoding is computed once and cached as raw data; later calls reuse it until
        // setKeyData clears the cache.
        if (!rawDataSet) {
            // Set the BER encoded data.
            this.setRawData(KeyCodec.encodeRsaPublicKey((RSAPublicKey) publicKey, null));
        }
        byte[][] keyData = { getRawData() };
        return keyData;

    }

    @Override
    public byte[][] getKeyData() {
        if (publicKey == null) {
            return new byte[0][];
        }
        // The order is fixed: index 0 holds the modulus n and index 1 the exponent e.
        byte[][] keyData = { ((RSAPublicKey) publicKey).getN().toOctetString(),
                             ((RSAPublicKey) publicKey).getE().toOctetString() };
        return keyData;
    }

    @Override
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (FORMAT_RSA_PUBLIC_KEY.equals(format)) {
            return getKeyData();
        } else if (FORMAT_RSA_PUBLIC_KEY_BER.equals(format)) {
            return getBerKeyData();
        } else if ("KeyToken".equals(format)) {
            // KeyToken output is available only for keys held on a device.
            if (!(publicKey instanceof com.rsa.crypto.ncm.key.DevicePublicKey)) {
                throw new JSAFE_UnimplementedException(
                        "KeyToken is only supported for PKCS11 keys.");
            }
            com.rsa.crypto.ncm.key.DeviceKey k11 = (com.rsa.crypto.ncm.key.DevicePublicKey) publicKey;
            // Both ids are copied, so callers cannot change the device key's arrays.
            return new byte[][] { ByteUtil.copyOf(k11.getManufacturerID()),
                                 ByteUtil.copyOf(k11.getKeyID()) };
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    @Override
    public int getMaximumKeyLength() {
        // Together with getMinimumKeyLength this gives an allowed range of 256 to 4096.
        return 4096;
    }

    @Override
    public int getMinimumKeyLength() {
        return 256;
    }

    @Override
    public String[] getSupportedGetFormats() {
        // No formats are offered until a key is present.
        if (publicKey == null) {
            return new String[0];
        } else {
            return new String[] { FORMAT_RSA_PUBLIC_KEY, FORMAT_RSA_PUBLIC_KEY_BER };
        }
    }

    @Override
    public String[] getSupportedSetFormats() {
        // KeyToken is accepted by setKeyData but is not listed here.
        String[] result = { FORMAT_RSA_PUBLIC_KEY, FORMAT_RSA_PUBLIC_KEY_BER };
        return result;
    }

    @Override
    public void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException,
            JSAFE_UnimplementedException {
        // The cached BER data is dropped first, so a later BER get re-encodes the newly set key.
        clearRawData();
        if (FORMAT_RSA_PUBLIC_KEY.equals(format)) {
            setKeyData(keyData);
        } else if (FORMAT_RSA_PUBLIC_KEY_BER.equals(format)) {
            setKeyDataBer(keyData);
        } else if ("KeyToken".equals(format)) {
            if (cryptoModule != null) {
                // An ObservedCryptoModule is unwrapped to its delegate so that the cast to the
                // device key builder reaches the real module.
                CryptoModule module = cryptoModule instanceof ObservedCryptoModule
                    ? ((ObservedCryptoModule) cryptoModule).getDelegate()
                    : cryptoModule;
                com.rsa.crypto.ncm.key.DeviceKeyBuilder kb =
                        (com.rsa.crypto.ncm.key.DeviceKeyBuilder) module.getKeyBuilder();
                // Only keyData[1], the key id, is used to load the key.
                publicKey = kb.loadPublicKey(keyData[1]);
            } else {
                // Without a module, the token is kept for later instead of being loaded.
                keyToken = keyData[1];
            }
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    @Override
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        // Exactly two components are required: modulus and exponent.
        checkKeyDataLength(2, keyData);
        setKeyDataFromFormat(keyData);
    }
}
