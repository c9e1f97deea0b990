/*
 * Fixed set of three device values, parsed case-insensitively from single names, arrays or
 * slash-separated lists. Every parse path goes through lookup and throws CryptoJException when a
 * name does not match, so callers never receive null.
 */
package com.rsa.cryptoj.keys;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

/**
 * Type-safe enumeration of cryptographic device names.
 */
public final class Device implements Serializable {
    private static final long serialVersionUID = 6323798119549359246L;
    private final String name;
    private static final String deviceParamMessage = "Device parameter invalid";
    
    private Device(String name) {
        this.name = name;
    }

    public static final Device JAVA = new Device("Java");
    public static final Device NATIVE = new Device("Native");
    public static final Device PKCS11 = new Device("PKCS11");

    /**
     * Unlike parseAll, the error message includes the rejected text.
     */
    public static Device parse(String s) {
        Device tmp = lookup(s);
        if (tmp == null)
            throw new CryptoJException("Invalid device: " + s);
        return tmp;
    }

    /**
     * A null or empty array is rejected before any lookup, and the first unknown name aborts the
     * whole parse.
     */
    public static Device[] parseAll(String[] devices) {
        if (devices == null)
            throw new CryptoJException(deviceParamMessage);
        if (devices.length == 0)
            throw new CryptoJException(deviceParamMessage);
        Device[] modules = new Device[devices.length];
        for (int i = 0; i < devices.length; i++) {
            modules[i] = lookup(devices[i]);
            if (modules[i] == null)
                throw new CryptoJException(deviceParamMessage); //invalid
        }
        return modules;
    }    

    public static List parseList(String s) {
        if (s == null)
            throw new CryptoJException(deviceParamMessage);
        
        // For example, "java/NATIVE" yields [JAVA, NATIVE]. An empty string splits to one empty
        // element, which lookup rejects.
        String[] devices = s.split("/");
        return Arrays.asList(parseAll(devices));
    }

    /**
     * Returns the shared constants, so devices can be compared with ==, as ModuleRegistry does.
     */
    private static Device lookup(String name) {
        if ("Java".equalsIgnoreCase(name))
            return JAVA;
        if ("Native".equalsIgnoreCase(name))
            return NATIVE;
        if ("PKCS11".equalsIgnoreCase(name))
            return PKCS11;
        return null;
    }

    /**
     * Replaces a deserialized copy with the matching constant, so identity comparisons still hold
     * after serialization.
     */
    private Object readResolve() {
        return lookup(name);
    }

    public String toString() {
        return name;
    }
}
