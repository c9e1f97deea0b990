package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.io.Serializable;

/** Identifies an algorithm by its name parts, its internal name and optional input parameters. */
public interface AlgorithmId extends Serializable, Cloneable {
    
    /** Returns the internal name built for this algorithm. */
    String getName();
    
    /** Returns the full algorithm string, formed by joining together all the parts of the original name. */
    String getJoinedName();
    
    /** Returns the name parts separated by slashes. */
    String getEscapedPath();
    
    /** Returns the parameters used to configure this operation, or null if there are none. */
    public AlgInputParams getParams(); 
    
    /** Returns the DER encoding of the AlgorithmIdentifier for this algorithm. */
    public byte[] getDerEncoding() throws JSAFE_UnimplementedException;
}
