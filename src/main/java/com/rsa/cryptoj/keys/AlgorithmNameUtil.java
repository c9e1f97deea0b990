package com.rsa.cryptoj.keys;

/** Utilities for manipulating algorithm name strings. */
public class AlgorithmNameUtil {
    /** Joins strings together, separated by slashes. Separators are not escaped. */
    public static String join( String[] items ) {
        // Builds the result in one pass with no separator after the last item; {"RSA","OAEP"}
        // gives "RSA/OAEP", and an empty array gives "".
        StringBuffer buf = new StringBuffer();
        
        int i;
        
        for ( i = 0; i < items.length - 1; i++ ) {
            buf.append( items[i] );
            buf.append( "/" );
        }
        
        // False only when items is empty, because the loop stops one item short of the end.
        if ( i < items.length ) {
            buf.append( items[ i ] );
        }
        
        return buf.toString();
    }
    
    /** Returns true if {@code alg} is equal to {@code baseAlg} optionally followed by a dash and 
     *  some additional specifier. */
    public static boolean matchesName( String alg, String baseAlg ) {
        // "RSA-X" and "RSA" match "RSA", while "RSAX" fails because the character after the base
        // must be a dash.
        if ( !alg.startsWith( baseAlg ) ) {
            return false;
        }
        return ( alg.length() == baseAlg.length() || alg.charAt( baseAlg.length() ) == '-' );
    }
}
