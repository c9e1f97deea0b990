package com.rsa.jsafe;

import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KeyGenerator;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.ncm.key.DeviceKey;
import com.rsa.crypto.ncm.key.NativeAttributeObject;
import com.rsa.cryptoj.keys.CryptoModuleFactory;
import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.FipsContextHolder;
import com.rsa.cryptoj.keys.KeyTypeInfo;
import com.rsa.cryptoj.keys.ModuleException;
import com.rsa.cryptoj.keys.SecretKeyBer;
import com.rsa.cryptoj.keys.SecretKeyCreator;
import com.rsa.cryptoj.keys.SecurityContext;
import com.rsa.cryptoj.keys.SensitiveDataWiper;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.List;

/**
 * A secret key: set from key data, generated at random, or derived from a password (PBKDF2) or a
 * secret (TLS KDF). The subclasses made by SecretKeyCreator supply the generation.
 */
@Deprecated
public abstract class JSAFE_SecretKey extends JSAFE_Object implements JSAFE_Key {

    /** The raw key bytes as one array. */
    private static final String FORMAT_SECRET_KEY = "SecretKey";
    /** The key bytes with the algorithm name, as SecretKeyInfo BER. */
    private static final String FORMAT_SECRET_KEY_BER = "SecretKeyBER";

    /**
     * Bounds that getMinimumKeyLength and getMaximumKeyLength report for every algorithm;
     * checkKeyLength applies each algorithm's own rule.
     */
    private static final int MIN_KEY_BITS = 8;
    private static final int MAX_KEY_BITS = 8192;

    protected String algorithm;
    protected CryptoModule cryptoModule;
    /** Key length in bits; zero or less when not set. */
    protected int keyLength;
    protected SecretKey key;
    protected PasswordKey passwordKey;
    protected com.rsa.crypto.SecureRandom random;
    private JSAFE_KeyAttributes keyAttributes;

    /**
     * Returns a secret key object for the algorithm on the first listed device that supports it,
     * for example "AES128", "PBKDF2/SHA256/PKCS5V2PBE-1000" or "KDFTLS/SHA256" on "Java".
     */
    @Deprecated
    public static JSAFE_SecretKey getInstance(String algorithm, String devices)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        return createKey(algorithm, devices, FipsContextHolder.getContext());
    }

    private static JSAFE_SecretKey createKey(String algorithm, String devices,
                                             SecurityContext securityContext)
        throws JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        // Devices are tried in the listed order and the first that creates the key wins;
        // ModuleException and CryptoException move on to the next device, other exceptions
        // propagate.
        checkAlgorithmAndDevice(algorithm, devices);
        for (Device device : parseDevices(devices)) {
            // A PKCS11 key needs a session, which this path does not have.
            if (device.equals(Device.PKCS11)) {
                // This ends the search: with PKCS11 listed first, later devices are never tried,
                // while a working device listed before it returns first.
                throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
            }
            try {
                CryptoModule module = CryptoModuleFactory.getModule(securityContext, device);
                return SecretKeyCreator.createSecretKey(algorithm, module);
            } catch (ModuleException e) {
                // try the next device
            } catch (CryptoException e) {
                // try the next device
            }
        }
        throw new JSAFE_UnimplementedException("Algorithm not supported on any devices: " + algorithm);
    }

    /**
     * The number of slash-separated parts of the algorithm name this key was made for.
     */
    protected abstract int getAlgorithmComponentCount();

    /**
     * Takes the values a key derivation starts from, where more than one is needed.
     */
    protected abstract void setKeyComponents(byte[]... keyData) throws JSAFE_InvalidParameterException;

    /**
     * Throws when something generate needs, such as a random object, is missing.
     */
    protected abstract void checkReadyToGenerate() throws JSAFE_InvalidUseException;

    /**
     * Whether a key of this many bits can be made for the algorithm.
     */
    public abstract boolean checkKeyLength(int length);

    /**
     * Makes the key from what generateInit and the setters supplied.
     */
    @Deprecated
    public abstract void generate() throws JSAFE_InvalidParameterException;

    /**
     * Sets the key length in bits from keyParams[0], if given, and the random object, then checks
     * that the key is ready to generate.
     */
    @Deprecated
    public void generateInit(int[] keyParams, SecureRandom random)
        throws JSAFE_InvalidParameterException, JSAFE_InvalidUseException {
        // Null or empty keyParams keep the current key length, and a length rejected by
        // checkKeyLength leaves it unchanged too.
        if (keyParams != null && keyParams.length > 0) {
            if (!checkKeyLength(keyParams[0])) {
                throw new JSAFE_InvalidParameterException("Invalid key length: " + keyParams[0]);
            }
            this.keyLength = keyParams[0];
        }
        // The random object is replaced on every call, and the readiness check runs last so it
        // sees the new values.
        this.random = SecureRandomAdapter.wrap(random);
        checkReadyToGenerate();
    }

    /**
     * Sets the password a password-based key is derived from.
     */
    @Deprecated
    public void setPassword(char[] password, int offset, int length) {
        // The previous password key is wiped before it is replaced, so its contents do not linger
        // once a new password is set.
        if (passwordKey != null) {
            SensitiveDataWiper.clearSensitive(passwordKey);
        }
        passwordKey = cryptoModule.getKeyBuilder().newPasswordKey(password, offset, length);
    }

    /**
     * Sets the salt of a password-based key; other keys have no salt and ignore it.
     */
    @Deprecated
    public void setSalt(byte[] salt, int offset, int length) {
    }

    @Deprecated
    public byte[] getSalt() throws JSAFE_InvalidKeyException {
        throw new JSAFE_InvalidKeyException("Key object not set with a salt.");
    }

    /**
     * Sets the key bytes; their length must suit the algorithm.
     */
    @Deprecated
    public void setSecretKeyData(byte[] keyData, int offset, int length) throws JSAFE_InvalidKeyException {
        // The length is in bytes and checkKeyLength takes bits: 16 bytes are checked as 128. Null
        // data, a non-positive length or a range past the array end is rejected.
        if (keyData == null || offset < 0 || length <= 0 || offset + length > keyData.length
            || !checkKeyLength(length * 8)) {
            throw new JSAFE_InvalidKeyException("Invalid key data.");
        }
        // The new key is built before the old one is cleared, so a failing build leaves the
        // current key in place.
        SecretKey newKey = cryptoModule.getKeyBuilder().newSecretKey(keyData, offset, length);
        clearKey();
        key = newKey;
        keyLength = length * 8;
    }

    /**
     * The key data in the given format, as one array.
     */
    @Deprecated
    public byte[] getSecretKeyData(String format) throws JSAFE_UnimplementedException {
        // Throws, rather than returning null, when no key is set; only the first array is
        // returned.
        return getKeyData(format)[0];
    }

    /**
     * The module key, or null when the key is not set or generated yet.
     */
    public SecretKey getSecretKey() {
        return key;
    }

    /**
     * Sets the PKCS #11 attributes a key generated on a token gets.
     */
    @Deprecated
    public void setKeyAttributes(JSAFE_KeyAttributes keyAttributes) {
        this.keyAttributes = keyAttributes;
    }

    /**
     * Passes the key attributes on to a native generator.
     */
    protected void configureGenerator(KeyGenerator generator) {
        // With no attribute list nothing is set; otherwise the generator must be a
        // NativeAttributeObject or the cast throws ClassCastException.
        List attributes = JSAFE_KeyAttributes.toAttributeList(keyAttributes);
        if (attributes != null) {
            NativeAttributeObject gen = (NativeAttributeObject) generator;
            for (Iterator it = attributes.iterator(); it.hasNext();) {
                KeyTypeInfo attr = (KeyTypeInfo) it.next();
                gen.setAttribute(attr.getValue(), attr.isFlag());
            }
        }
    }

    @Override
    @Deprecated
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    @Deprecated
    public String getDevice() {
        return cryptoModule.getDeviceType();
    }

    @Override
    @Deprecated
    public byte[][] getKeyData() {
        // Unlike getKeyData(format), an unset key gives null here instead of an exception.
        if (key == null) {
            return null;
        }
        return new byte[][]{key.getKeyData()};
    }

    @Override
    @Deprecated
    public byte[][] getKeyData(String format) throws JSAFE_UnimplementedException {
        if (key == null) {
            throw new JSAFE_UnimplementedException("Key data not set.");
        }
        if (FORMAT_SECRET_KEY.equals(format)) {
            return getKeyData();
        }
        if (FORMAT_SECRET_KEY_BER.equals(format)) {
            byte[] keyData = key.getKeyData();
            try {
                // An encoding failure is reported as unimplemented with the same message; the
                // fetched key bytes are wiped in either case.
                return new byte[][]{SecretKeyBer.encodeSecretKey(algorithm, keyData)};
            } catch (JSAFE_InvalidKeyException e) {
                throw new JSAFE_UnimplementedException(e.getMessage());
            } finally {
                SensitiveDataWiper.clear(keyData);
            }
        }
        throw new JSAFE_UnimplementedException("Unsupported format: " + format);
    }

    @Override
    @Deprecated
    public String getKeyWrappingFormat(boolean asBER) {
        return asBER ? FORMAT_SECRET_KEY_BER : FORMAT_SECRET_KEY;
    }

    @Override
    @Deprecated
    public int getMaximumKeyLength() {
        return MAX_KEY_BITS;
    }

    @Override
    @Deprecated
    public int getMinimumKeyLength() {
        return MIN_KEY_BITS;
    }

    @Override
    @Deprecated
    public String[] getSupportedGetFormats() {
        return new String[]{FORMAT_SECRET_KEY, FORMAT_SECRET_KEY_BER};
    }

    @Override
    @Deprecated
    public String[] getSupportedSetFormats() {
        return new String[]{FORMAT_SECRET_KEY, FORMAT_SECRET_KEY_BER};
    }

    @Override
    @Deprecated
    public void setKeyData(byte[][] keyData) throws JSAFE_InvalidKeyException {
        // Only the first array is checked for null; with several arrays the rest go to
        // setKeyComponents unchecked here.
        if (keyData == null || keyData.length == 0 || keyData[0] == null) {
            throw new JSAFE_InvalidKeyException("Invalid key data.");
        }
        // One array is the key itself; several are the values a derivation starts from.
        if (keyData.length > 1) {
            try {
                setKeyComponents(keyData);
            } catch (JSAFE_InvalidParameterException e) {
                // Only the message carries over; the original exception is not kept as the cause.
                throw new JSAFE_InvalidKeyException(e.getMessage());
            }
            return;
        }
        setSecretKeyData(keyData[0], 0, keyData[0].length);
    }

    @Override
    @Deprecated
    public void setKeyData(String format, byte[][] keyData)
        throws JSAFE_InvalidKeyException, JSAFE_UnimplementedException {
        if (FORMAT_SECRET_KEY.equals(format)) {
            setKeyData(keyData);
        } else if (FORMAT_SECRET_KEY_BER.equals(format)) {
            // BER input must be exactly one array.
            if (keyData == null || keyData.length != 1 || keyData[0] == null) {
                throw new JSAFE_InvalidKeyException("Invalid key data.");
            }
            // The algorithm name decoded from the BER goes to a discarded array; only the key
            // bytes are used, and they are wiped after setting.
            byte[] data = SecretKeyBer.decodeSecretKeyData(new String[1], keyData[0], 0);
            try {
                setSecretKeyData(data, 0, data.length);
            } finally {
                SensitiveDataWiper.clear(data);
            }
        } else {
            throw new JSAFE_UnimplementedException("Unsupported format: " + format);
        }
    }

    @Override
    @Deprecated
    public void delete() {
        // Only a key held on a PKCS11 token is removed from the device.
        if (key != null && getDevice().equalsIgnoreCase(Device.PKCS11.toString())) {
            try {
                ((DeviceKey) key).deleteKeyFromDevice();
            } catch (CryptoException e) {
                // A device failure becomes an unchecked SecurityException, since delete declares
                // no checked exceptions.
                throw new SecurityException(e);
            }
        }
    }

    @Override
    @Deprecated
    public void clearSensitiveData() {
        // Both keys are wiped and dropped, so getSecretKey returns null afterwards; the algorithm,
        // module and key attributes stay set.
        clearKey();
        if (passwordKey != null) {
            SensitiveDataWiper.clearSensitive(passwordKey);
            passwordKey = null;
        }
    }

    private void clearKey() {
        if (key != null) {
            SensitiveDataWiper.clearSensitive(key);
            key = null;
        }
    }

    @Override
    @Deprecated
    public Object clone() throws CloneNotSupportedException {
        // The module keys are copied so that clearing one object leaves the other's key intact.
        JSAFE_SecretKey clone = (JSAFE_SecretKey) super.clone();
        if (key != null) {
            clone.key = (SecretKey) key.clone();
        }
        if (passwordKey != null) {
            clone.passwordKey = (PasswordKey) passwordKey.clone();
        }
        // Other fields, including the module, the random object and the key attributes, are shared
        // with the original.
        return clone;
    }
}
