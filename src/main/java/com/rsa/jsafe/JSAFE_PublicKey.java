/*
 * Holds a public key for a legacy key API, built by static factories that choose a crypto module
 * either from a single PKCS11 session or by trying the parsed devices in order. Each instance
 * keeps the algorithm name, the underlying PublicKey, optional raw format bytes and device data,
 * and subclasses supply formats, encoding and domain parameters. A PKCS11 key made without
 * sessions stays unbound: createKey stores its algorithm, DER bytes, device name and security
 * context, and bindSessions later calls createKey with the same object to attach the session's
 * module and replay any key token. Equality and hashing compare key data rather than object
 * identity.
 */
package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PublicKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.cryptoj.keys.ByteUtil;
import com.rsa.cryptoj.keys.AlgorithmNames;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.JsafeKeyFactory;
import com.rsa.cryptoj.keys.KeyBuilder2;
import com.rsa.cryptoj.keys.KeyCodec;
import com.rsa.cryptoj.keys.KeyIdCodec;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.ObservedCryptoModule;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;
import support.text.format.util.MessageUtils;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.zip.CRC32;

@Deprecated
public abstract class JSAFE_PublicKey extends JSAFE_Object implements JSAFE_Key {
    private static final long serialVersionUID = -3275111075367779522L;
    private static final int formatVersion = 1;
    protected static final String unsupportedFormatMessage = "Unsupported format: ";
    protected String algorithm;
    /**
     * Null until key data is set or decoded, and reset to null by clearSensitiveData.
     */
    protected PublicKey publicKey;
    /**
     * DER encoding kept on the deferred PKCS11 path so bindSessions can hand it back to createKey.
     */
    protected byte[] keyBytes;
    protected String deviceName;
    /**
     * Null means the key is not yet bound to a module; bindSessions acts only in that state.
     */
    protected CryptoModule cryptoModule;
    protected byte[] rawData;
    /**
     * Tells dataEquals whether rawData can be compared directly; cleared together with a wipe of
     * rawData.
     */
    protected boolean rawDataSet;

    /**
     * Set only on the deferred PKCS11 path and passed back to createKey when sessions are bound.
     */
    private SecurityContext securityContext;
    /**
     * When non-null, replayed through setKeyData("KeyToken", ...) once a session module is
     * attached.
     */
    protected byte[] keyToken;

    protected JSAFE_PublicKey(CryptoModule cryptoModule, String algorithm) {
        this.cryptoModule = cryptoModule;
        this.algorithm = algorithm;
    }

    /**
     * @param transformation algorithm name string
     * @param s session
     * @return instance of JSAFE_PublicKey
     * @throws JSAFE_UnimplementedException thrown if transformation is null or not supported
     */
    private static JSAFE_PublicKey fromTransformation(String transformation, JSAFE_Session s) throws JSAFE_UnimplementedException {
        // Checked before the session so a missing name gets its own message.
        if (transformation == null) {
            throw new JSAFE_UnimplementedException("Cannot instantiate: no transformation given.");
        }
        try {
            if (s == null) {
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + transformation);
            }
            CryptoModule cm = s.getCryptoModule();
            // Both lookup failures below map to the same "not supported" message.
            return JsafeKeyFactory.publicKeyForAlgorithm(AlgorithmNames.passThrough(transformation), cm);
        } catch (NoSuchAlgorithmException e) {
            throw new JSAFE_UnimplementedException(MessageUtils.concat("Algorithm not supported on any devices: ", transformation));
        } catch (ModuleException e) {
            throw new JSAFE_UnimplementedException(MessageUtils.concat("Algorithm not supported on any devices: ", transformation));
        }
    }

    /**
     * Creates an empty key of the algorithm when derEncoding is null, or a key decoded from the
     * DER bytes otherwise; a non-null key means an existing deferred key is being bound to
     * sessions rather than a new one made.
     */
    private static JSAFE_PublicKey createKey(String algorithm, byte[] derEncoding, String deviceName,
                                             SecurityContext securityContext, JSAFE_Session[] sessions,
                                             JSAFE_PublicKey key) throws JSAFE_InvalidParameterException,
            JSAFE_UnimplementedException {
        // Algorithm and device are validated only when there is no encoding; with DER bytes the
        // algorithm comes from the encoding, and fromBytes passes a null algorithm.
        if (derEncoding == null) {
            JSAFE_Object.checkAlgorithmAndDevice(algorithm, deviceName);
        }
        try {
            // A case-insensitive match on the PKCS11 device name picks the session path; any other
            // name, or a lookup failure here, goes on to the device loop.
            if (deviceName.equalsIgnoreCase(Device.PKCS11.toString())) {
                JSAFE_PublicKey params;

                if (null == key) {
                    // Built with no module so that binding can happen later through bindSessions.
                    params = JsafeKeyFactory.publicKeyForAlgorithm(algorithm, null);
                    // Set these to get deferral to work
                    params.securityContext = securityContext;
                    params.algorithm = algorithm;
                    params.keyBytes = derEncoding;
                    params.deviceName = Device.PKCS11.toString();
                } else {
                    params = key;
                }

                // Without sessions the key is returned with a null cryptoModule, so a later
                // bindSessions call repeats this path.
                if (null == sessions) {
                    return params;
                }

                // Exactly one session is accepted; zero or several are rejected.
                if (1 != sessions.length) {
                    throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
                }
                params.cryptoModule = sessions[0].getCryptoModule();

                byte[] keyToken = params.keyToken;

                if (null != keyToken) {
                    try {
                        // The token goes in as the second element, after an empty first element,
                        // and only once the module is attached.
                        params.setKeyData("KeyToken", new byte[][]{new byte[0], keyToken});
                    } catch (JSAFE_InvalidKeyException e) {
                        throw new JSAFE_InvalidParameterException(e);
                    }
                }

                return params;
            }
        } catch (NoSuchAlgorithmException e) {
            // Fall through to the other devices.
        } catch (ModuleException e) {
            // Fall through to the other devices.
        }

        // Devices are tried in the order parsed and the first one that yields a key wins; module
        // or crypto failures move on to the next device.
        Device[] deviceArray = JSAFE_Object.parseDevices(deviceName);
        String jsafeName = AlgorithmNames.passThrough(algorithm);
        for (Device device : deviceArray) {
            // A PKCS11 entry is never tried in this loop; reaching it ends the search with an
            // exception even if other devices follow.
            if (device.equals(Device.PKCS11)) {
                throw new JSAFE_UnimplementedException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithm));
            }
            try {
                ObservedCryptoModule cryptoModule = CryptoModuleFactory.getModule(securityContext, device);
                // With DER bytes the algorithm is taken from the decoded key, not from the
                // algorithm argument.
                if (derEncoding == null) {
                    return JsafeKeyFactory.publicKeyForAlgorithm(jsafeName, cryptoModule);
                } else {
                    PublicKey decoded = KeyCodec.decodePublicKey(derEncoding, 0, cryptoModule);
                    return JsafeKeyFactory.wrapPublicKey(decoded, cryptoModule);
                }
            } catch (ModuleException e) {
                // Try the next device.
            } catch (CryptoException e) {
                // Try the next device.
            }
        }
        // Reached when the device list is empty or every device failed.
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices");
    }

    private static JSAFE_PublicKey fromBytes(byte[] bytes, int offset, String deviceName,
                                             SecurityContext securityContext) throws JSAFE_UnimplementedException {
        // Only a positive offset is validated and sliced; for a 10-byte array and offset 4 the key
        // is decoded from a 6-byte copy of bytes 4 to 9.
        if (offset > 0) {
            JSAFE_Object.validateOffset(bytes, offset);
            bytes = ByteUtil.slice(bytes, offset, bytes.length - offset);
        }
        byte[] derEncoding = bytes;
        try {
            // No algorithm, sessions or existing key; parameter errors are reported as
            // unimplemented.
            return createKey(null, derEncoding, deviceName, securityContext, null, null);
        } catch (JSAFE_InvalidParameterException e) {
            throw new JSAFE_UnimplementedException(e);
        }
    }

    @Deprecated
    public static JSAFE_PublicKey getInstance(String transformation, JSAFE_Session s) throws JSAFE_UnimplementedException {
        return fromTransformation(transformation, s);
    }

    @Deprecated
    public static JSAFE_PublicKey getInstance(String algorithm, String deviceName) throws JSAFE_InvalidParameterException,
            JSAFE_UnimplementedException {
        // Uses the process-wide FIPS context from FipsContextHolder.
        return createKey(algorithm, null, deviceName, FipsContextHolder.getContext(), null, null);
    }

    @Deprecated
    public static JSAFE_PublicKey getInstance(String algorithm, String deviceName, FIPS140Context context)
            throws JSAFE_InvalidParameterException,
            JSAFE_UnimplementedException {
        // The context must be non-null, since its security context is read directly.
        return createKey(algorithm, null, deviceName, context.getSecurityContext(), null, null);
    }

    @Deprecated
    public static JSAFE_PublicKey getInstance(byte[] b, int offset, String deviceName) throws JSAFE_UnimplementedException {
        return fromBytes(b, offset, deviceName, FipsContextHolder.getContext());
    }

    @Deprecated
    public static JSAFE_PublicKey getInstance(byte[] b, int offset, String deviceName, FIPS140Context context)
            throws JSAFE_UnimplementedException {
        return fromBytes(b, offset, deviceName, context.getSecurityContext());
    }

    @Deprecated
    public static int getNextBEROffset(byte[] buffer, int offset) throws JSAFE_UnimplementedException {
        int berLength;
        try {
            berLength = KeyCodec.decodeKeyBer(buffer, offset, null, null, null);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_UnimplementedException("Could not read BER data.");
        }
        return offset + berLength;
    }

    /**
     * Prefers a module-specific key found by KeyIdCodec; otherwise returns a clone, so the caller
     * never receives the held field. Returns null when no key is held.
     */
    PublicKey toPublicKey(CryptoModule cm) {
        PublicKey result = null;

        if (null == publicKey) {
            result = null;
        } else {
            Object found = KeyIdCodec.toModuleKey(publicKey, cm);

            if (null == found) {
                result = (PublicKey) publicKey.clone();
            } else {
                result = (PublicKey) found;
            }
        }

        return result;
    }

    protected void checkKeyDataLength(int requiredLength, byte[][] keyData) throws JSAFE_InvalidKeyException {
        // A null array and a wrong element count are rejected with the same message.
        if (null == keyData || keyData.length != requiredLength) {
            throw new JSAFE_InvalidKeyException(MessageUtils.concatInt("Invalid key data length, expected ", requiredLength));
        }
    }

    protected void setRawData(byte[] data) {
        rawDataSet = true;
        // Stores a copy so later changes to the caller's array do not change this key.
        rawData = data.clone();
    }

    /**
     * Does nothing once a module is set; passing this lets the PKCS11 path in createKey fill in
     * this object's module and key token instead of making a new key.
     */
    void bindSessions(JSAFE_Session[] boundSessions) throws JSAFE_InvalidKeyException {
        if (null == cryptoModule) {
            try {
                createKey(algorithm, keyBytes, deviceName, securityContext, boundSessions, this);
            } catch (JSAFE_UnimplementedException e) {
                throw new JSAFE_InvalidKeyException(e);
            } catch (JSAFE_InvalidParameterException e) {
                throw new JSAFE_InvalidKeyException(e);
            }
        }
    }

    @SuppressWarnings("RedundantThrows")
    protected void setKeyDataFromFormat(byte[][] keyData) throws JSAFE_InvalidKeyException {
        try {
            // The old raw bytes no longer describe the key about to be built, so they are wiped
            // and unflagged first.
            clearRawData();
            // cryptoModule may still be null here for an unbound key.
            publicKey = KeyBuilder2.buildPublicKey(getAlgorithm(), keyData, cryptoModule);
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidKeyException("Couldn't create key with given data.");
        }
    }

    protected byte[] getRawData() {
        // Returns a copy; rawData must already be set.
        return rawData.clone();
    }

    protected void clearRawData() {
        rawDataSet = false;
        // Wipes the existing array in place; the reference itself is kept.
        SensitiveDataWiper.clear(this.rawData);
    }

    protected void setKeyDataBer(byte[][] data) throws JSAFE_InvalidKeyException {
        try {
            checkKeyDataLength(1, data);
            clearRawData();

            // Only the first element is decoded; a key of any other algorithm is rejected and the
            // current publicKey is left unchanged.
            PublicKey candidate = KeyCodec.decodePublicKey(data[0], 0, cryptoModule);
            if (!candidate.getAlg().equals(getAlgorithm())) {
                throw new JSAFE_InvalidKeyException("Invalid " + getAlgorithm() + " key BER.");
            }
            publicKey = candidate;
        } catch (InvalidAlgorithmParameterException e) {
            throw new JSAFE_InvalidKeyException(e.getMessage());
        }
    }

    /**
     * @return true if the key is compatible, otherwise false.
     */
    protected abstract boolean isCompatible();

    /**
     * Clears sensitive information in this object.
     */
    @Override
    @Deprecated
    public void clearSensitiveData() {
        // Raw bytes and key material are wiped before the reference is dropped; afterwards
        // isValidPublicKey returns false.
        clearRawData();
        if (publicKey != null) {
            SensitiveDataWiper.clearSensitive(publicKey);
        }
        publicKey = null;
    }

    @Override
    @Deprecated
    public Object clone() throws CloneNotSupportedException {
        // super.clone is shallow, so the key and raw bytes are copied to keep clearing one copy
        // from wiping the other.
        JSAFE_PublicKey clone = (JSAFE_PublicKey) super.clone();
        clone.publicKey = (PublicKey) ByteUtil.copy(publicKey);
        clone.rawData = ByteUtil.copy(rawData);
        return clone;
    }

    /**
     * @return domain parameters for key
     */
    protected abstract DomainParams getDomainParams();

    /**
     * @param other object to compare
     * @return boolean indicating whether this object is equal to other
     */
    @Deprecated
    public boolean dataEquals(Object other) {
        // Algorithms must match; if both keys hold raw data, the raw bytes decide; otherwise the
        // getKeyData arrays are compared element by element.
        boolean result;
        if (!(other instanceof JSAFE_PublicKey)) {
            result = false;
        } else {
            JSAFE_PublicKey otherKey = (JSAFE_PublicKey) other;
            if (!otherKey.getAlgorithm().equals(getAlgorithm())) {
                result = false;
            } else if (rawDataSet && otherKey.rawDataSet) {
                result = Arrays.equals(rawData, otherKey.rawData);
            } else {
                byte[][] k1 = this.getKeyData();
                byte[][] k2 = otherKey.getKeyData();
                if (k1.length != k2.length) {
                    result = false;
                } else {
                    int i;
                    for (i = 0; i < k2.length; ++i) {
                        if (!Arrays.equals(k2[i], k1[i])) {
                            break;
                        }
                    }
                    // The loop stops at the first differing element, so equality means it ran to
                    // the end; two equal two-element arrays leave i at 2 and give true.
                    result = i == k2.length;
                }
            }
        }
        return result;
    }

    @Override
    @Deprecated
    public void delete() {
        // Only keys on a PKCS11 module are removed from the device; for others this is a no-op.
        // cryptoModule must be set.
        if (cryptoModule.getDeviceType().equalsIgnoreCase(Device.PKCS11.toString())) {
            DeviceKey key = (DeviceKey) publicKey;
            try {
                key.deleteKeyFromDevice();
            } catch (CryptoException e) {
                // The checked CryptoException is rethrown unchecked because delete declares no
                // exceptions.
                throw new SecurityException(e);
            }
        }
    }

    /**
     * Encodes the key.
     *
     * @return the encoded key
     */
    @SuppressWarnings("RedundantThrows")
    protected abstract byte[] encodeKey();

    @Override
    @Deprecated
    public boolean equals(Object other) {
        return this.dataEquals(other);
    }

    /**
     * @return underlying PublicKey
     */
    protected PublicKey getPublicKey() {
        return publicKey;
    }

    @Override
    @Deprecated
    public String getAlgorithm() {
        return this.algorithm;
    }

    @Override
    @Deprecated
    public String getDevice() {
        // A bound module's device type takes precedence over the stored device name.
        if (cryptoModule != null) {
            return cryptoModule.getDeviceType();
        }
        return this.deviceName;
    }

    /**
     * The list always has exactly one entry, the current device.
     */
    public String[] getDeviceList() {
        String device = getDevice();
        String[] deviceList = new String[1];
        Arrays.fill(deviceList, device);
        return deviceList;
    }

    @Override
    @Deprecated
    public abstract byte[][] getKeyData();

    /**
     * @throws JSAFE_UnimplementedException if this key or format is not supported
     */
    @Override
    @Deprecated
    public abstract byte[][] getKeyData(String format) throws JSAFE_UnimplementedException;

    @Override
    @Deprecated
    public String getKeyWrappingFormat(boolean pemEncoded) {
        // The pemEncoded flag is ignored; an algorithm of "RSA" gives "RSAPublicKeyBER".
        return getAlgorithm() + "PublicKeyBER";
    }

    @Override
    @Deprecated
    public abstract int getMaximumKeyLength();

    @Override
    @Deprecated
    public abstract int getMinimumKeyLength();

    @Override
    @Deprecated
    public abstract String[] getSupportedGetFormats();

    @Override
    @Deprecated
    public abstract String[] getSupportedSetFormats();

    @Override
    @Deprecated
    public int hashCode() {
        int result;
        try {
            CRC32 crc = new CRC32();
            // The hash is computed from the BER format of the key data; a key that cannot produce
            // that format hashes to -1.
            byte[] derEncoding = this.getKeyData(algorithm + "PublicKeyBER")[0];
            crc.update(derEncoding);
            // The 32-bit CRC is held in a long, and the cast maps values of 2^31 and above to
            // negative ints.
            result = (int) crc.getValue();
        } catch (JSAFE_UnimplementedException jue) {
            result = -1;
        }
        return result;
    }

    /**
     * Returns whether or not this public key is valid.
     *
     * @return whether or not this public key is valid
     */
    @Deprecated
    public boolean isValidPublicKey() {
        // Delegates with no random source; the adapter receives null.
        return isValidPublicKey((SecureRandom) null);
    }

    /**
     * Return an indication whether or not this public key is valid.
     *
     * @param sr random
     * @return whether or not this public key is valid
     */
    @Deprecated
    public boolean isValidPublicKey(SecureRandom sr) {
        PublicKey publicKey = this.publicKey;
        // With no key held the result is false rather than an exception.
        if (null == publicKey) {
            return false;
        }
        return publicKey.isValid(SecureRandomAdapter.adapt(sr));
    }

    /**
     * @throws JSAFE_UnimplementedException if this key or format is not supported
     */
    @Override
    @Deprecated
    public abstract void setKeyData(String format, byte[][] keyData) throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException;

    @Override
    @Deprecated
    public abstract void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException;
}
