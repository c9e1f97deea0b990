package com.rsa.jsafe;

import com.rsa.cryptoj.keys.Device;
import com.rsa.cryptoj.keys.ParamStrings;

import java.io.Serializable;
import java.util.List;

/**
 * Base of the JSAFE_* objects: holds the checks and parsing of algorithm names and device lists
 * that their getInstance methods share.
 */
@Deprecated
public abstract class JSAFE_Object implements Cloneable, Serializable {

    /**
     * Zeroizes the sensitive data held by this object.
     */
    @Deprecated
    public abstract void clearSensitiveData();

    @Deprecated
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * Parses a device list such as "Native/Java" into its devices, in the order given.
     */
    static Device[] parseDevices(String devices) {
        List list = Device.parseList(devices);
        // A typed array, so callers iterate Device values without casting.
        return (Device[]) list.toArray(new Device[list.size()]);
    }

    /**
     * Splits an algorithm name such as "PBKDF2/SHA256/PKCS5V2PBE-1000" on its slashes. Returns null
     * when the name does not have exactly the given number of parts.
     */
    static String[] parseAlgorithm(String algorithm, int parts) {
        if (algorithm == null) {
            return null;
        }
        String[] result = ParamStrings.splitOnSlash(algorithm);
        // A wrong part count gives null, not an exception: with 3 parts wanted, "PBKDF2/SHA256"
        // returns null.
        return result.length == parts ? result : null;
    }

    /**
     * A name-based getInstance needs an algorithm name; the device list is parsed later.
     */
    static void checkAlgorithmAndDevice(String algorithm, String devices)
        throws JSAFE_UnimplementedException {
        if (algorithm == null) {
            throw new JSAFE_UnimplementedException(
                "No algorithm given for the devices " + devices + ".");
        }
    }

    /**
     * An encoding read from an offset must have data at that offset.
     */
    static void validateOffset(byte[] encoding, int offset) throws JSAFE_UnimplementedException {
        // The offset must point inside the array: for length 10, offsets 0 to 9 pass and 10 fails;
        // an empty array always fails.
        if (encoding == null || offset < 0 || offset >= encoding.length) {
            throw new JSAFE_UnimplementedException("Invalid encoding offset: " + offset);
        }
    }
}
