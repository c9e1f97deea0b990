/*
 * Holds the state every algorithm identifier in this package shares: the name parts, a separately
 * built internal name, and an optional parameter set. Subclasses pass either one part or an array
 * of parts to the constructors. getJoinedName and getEscapedPath are both built from the parts,
 * while getName returns the built name unchanged.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

abstract class AbstractAlgorithmId implements AlgorithmId {
    /**
     * Never null after construction; the one-part constructor wraps its string in a one-element
     * array.
     */
    String[]        parts;
    String          name;
    AlgInputParams  params;
    
    AbstractAlgorithmId( String part, String name, AlgInputParams params ) {
        this.parts  = new String[] { part };
        this.name   = name;
        this.params = params;
    }
    
    AbstractAlgorithmId( String[] parts, String name, AlgInputParams params ) {
        this.parts  = parts;
        this.name   = name;
        this.params = params;
    }
    
    @Override
    public String getName() {
        return name;
    }
    
    /** Gets the full algorithm name, with the parts joined together by slashes. */
    @Override
    public String getJoinedName() {
        return AlgorithmNameUtil.join( parts ); 
    }
    
    /** Builds the slash-separated path from the name parts, one part at a time. */
    @Override
    public String getEscapedPath() {
        String sum = "";
        
        // Example: parts {"RSA", "PKCS1Block02Pad"} give "RSA/PKCS1Block02Pad", and a single part
        // is returned with no slash.
        for ( int i = 0; i < parts.length; i++ ) {
            if ( i > 0 ) {
                sum = sum + "/";
            }
            sum = sum + parts[ i ];
        }
        
        return sum;
    }
    
    
    @Override
    public Object clone() {
        try {
            // super.clone copies fields shallowly, so parts and params are then reassigned from
            // ByteUtil helpers. The Error cannot be reached because AlgorithmId extends Cloneable.
            AbstractAlgorithmId clone = ( AbstractAlgorithmId ) super.clone();
            clone.parts  = ByteUtil.copyStrings( parts );
            clone.params = ( AlgInputParams ) ByteUtil.copy( params );
            return clone;
        } catch ( CloneNotSupportedException ex ) {
            throw new Error( "CloneNotSupported" );
        }
    }

    /** Returns params used to configure this algorithm */
    @Override
    public AlgInputParams getParams() {
        return params;
    }
    
}
