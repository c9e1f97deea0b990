/*
 * Reads and builds javax.crypto.spec.GCMParameterSpec objects through reflection, and converts
 * them to and from a byte form. The static initializer looks up the class, its (int, byte[])
 * constructor, getIV and getTLen once. If any lookup fails, all four handles stay null, and every
 * method then returns null, -1 or false. encodeSpec uses getIv and getTagLength, which turn the
 * tag length from bits to bytes; decodeSpec turns it back from bytes to bits.
 */
package com.rsa.cryptoj.keys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.security.spec.AlgorithmParameterSpec;

public final class GcmParamSpecs
{
    private static final Class gcmClass;
    private static final Constructor gcmConstructor;
    private static final Method ivMethod;
    private static final Method tagLenMethod;
    
    private GcmParamSpecs() {
    }
    
    // Encoded form: tag length in bytes, an 8-byte field, then the IV.
    public static AlgorithmParameterSpec decodeSpec(final byte[] array) {
        if (GcmParamSpecs.gcmClass == null) {
            return null;
        }
        // Byte-to-bit conversion of the tag length: 16 in array[0] gives 128.
        final int n = array[0] << 3;
        // The IV is everything after the 9-byte header, and the 8-byte field is skipped and not
        // read.
        final byte[] array2 = new byte[array.length - 9];
        System.arraycopy(array, 9, array2, 0, array2.length);
        try {
            // Any reflective failure, including a tag length the spec rejects, gives null.
            return (AlgorithmParameterSpec)GcmParamSpecs.gcmConstructor.newInstance(n, array2);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    public static boolean isGcmClass(final Class clazz) {
        // False when the GCM class could not be loaded, so callers can test the class without
        // touching reflection.
        return GcmParamSpecs.gcmClass != null && GcmParamSpecs.gcmClass.isAssignableFrom(clazz);
    }
    
    public static byte[] encodeSpec(final AlgorithmParameterSpec algorithmParameterSpec) {
        if (GcmParamSpecs.gcmClass == null) {
            return null;
        }
        final byte[] iv = getIv(algorithmParameterSpec);
        final int tagLength = getTagLength(algorithmParameterSpec);
        // Returns null when either value could not be read, for example when the spec is not a
        // GCMParameterSpec.
        if (tagLength == -1 || iv == null) {
            return null;
        }
        final byte[] array = new byte[iv.length + 9];
        // Stores the tag length in bytes in one byte, so 128 bits becomes 16.
        array[0] = (byte)tagLength;
        // Bytes 1 to 8 are filled with -1L and decodeSpec ignores them.
        ByteUtil.writeLong(-1L, array, 1);
        if (iv != null && iv.length != 0) {
            System.arraycopy(iv, 0, array, 9, iv.length);
        }
        return array;
    }
    
    public static int getTagLength(final AlgorithmParameterSpec obj) {
        if (GcmParamSpecs.gcmClass == null) {
            return -1;
        }
        try {
            // The cast binds before the shift, so the bit length is divided by 8: getTLen 96 gives
            // 12.
            return (int)GcmParamSpecs.tagLenMethod.invoke(obj) >> 3;
        }
        catch (Exception ex) {
            return -1;
        }
    }
    
    public static byte[] getIv(final AlgorithmParameterSpec obj) {
        if (GcmParamSpecs.gcmClass == null) {
            return null;
        }
        try {
            return (byte[])GcmParamSpecs.ivMethod.invoke(obj);
        }
        catch (Exception ex) {
            return null;
        }
    }
    
    static {
        // Locals start as null so that a failure at any step leaves all four handles null
        // together.
        Class<?> forName = null;
        Constructor<?> declaredConstructor = null;
        Method declaredMethod = null;
        Method declaredMethod2 = null;
        try {
            forName = Class.forName("javax.crypto.spec.GCMParameterSpec");
            declaredConstructor = forName.getConstructor(Integer.TYPE, byte[].class);
            declaredMethod = forName.getDeclaredMethod("getIV", (Class<?>[])new Class[0]);
            declaredMethod2 = forName.getDeclaredMethod("getTLen", (Class<?>[])new Class[0]);
        }
        catch (Exception ex) {
            forName = null;
            declaredConstructor = null;
            declaredMethod = null;
            declaredMethod2 = null;
        }
        gcmClass = forName;
        gcmConstructor = declaredConstructor;
        ivMethod = declaredMethod;
        tagLenMethod = declaredMethod2;
    }
}
