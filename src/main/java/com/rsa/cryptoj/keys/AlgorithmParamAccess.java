/*
 * Reads typed values from AlgInputParams by key by casting the stored Object; the getters differ
 * in how they handle a missing key and in whether they pass byte arrays through ByteUtil.copy.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

/** Typed accessors for values stored in AlgInputParams. */
public class AlgorithmParamAccess {
    
    public static int getInt( AlgInputParams params, String key ) {
        // A missing key makes the cast yield null, and intValue then throws NullPointerException;
        // use getIntOrDefault when the key may be absent.
        return ( ( Integer ) params.get( key ) ).intValue();
    }
    
    public static int getIntOrDefault( AlgInputParams params, String key, int deflt ) {
        Integer result = ( Integer ) params.get( key );
        return ( result != null ) ? result.intValue() : deflt;
    }
    
    public static byte[] getBytesOrDefault( AlgInputParams params, String key, byte[] deflt ) {
        byte[] orig = ( byte[] ) params.get( key );
        if ( orig != null ) {
            // Unlike getBytes, the stored array goes through ByteUtil.copy; the default is
            // returned as given.
            return ByteUtil.copy( orig );
        } else {
            return deflt;
        }
    }
    
    
    /** Returns the stored array itself, without copying. */
    public static byte[] getBytes( AlgInputParams params, String key ) {
        return ( byte[] ) params.get( key );
    }
}
