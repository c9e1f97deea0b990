/*
 * Represents either a plain cipher transformation or a password-based one, chosen by whether the
 * name starts with PB. For PBE names, AlgorithmNames.buildPbeAlgorithm fills a fresh module
 * AlgInputParams, which holds the salt and iteration settings. Plain cipher identifiers carry null
 * params, so setSalt, getSalt and getIterationParams check the pbe flag first. The PBE form has
 * one extra leading name part, and the hash and cipher getters shift their indexes to match.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/** Algorithm identifier for ciphers and password-based encryption, with salt and iteration parameters. */
public final class PbeAlgorithmId extends AbstractAlgorithmId {
    public static final String KEY_BITS_PARAM = "keyBitsSpecified";
    private boolean pbe;
    
    private PbeAlgorithmId( boolean pbe, String[] parts, String name, AlgInputParams params ) {
        super( parts, name, params );
        this.pbe = pbe;
    }

    public static PbeAlgorithmId fromName( CryptoModule module, String name ) throws 
            JSAFE_InvalidParameterException, JSAFE_UnimplementedException { 
        String[] parts = ParamStrings.splitOnSlash( name );
        // The prefix test is case-sensitive, so a name like pbe/... is treated as a plain cipher.
        boolean pbe = name.startsWith( "PB" );
        
        AlgInputParams params = null;
        if ( pbe ) {
            params = module.newAlgInputParams();       
            name = AlgorithmNames.buildPbeAlgorithm( parts, params );
        } else {
            name = AlgorithmNames.buildCipherName( parts );
        }
        
        return new PbeAlgorithmId( pbe, parts, name, params );
    }
    
    /**
     * BER input always yields a non-PBE identifier with null params, whatever name it decodes.
     */
    public static PbeAlgorithmId fromBer( byte[] ber, int start ) throws JSAFE_UnimplementedException {
        try {
            String name = AlgorithmID.berDecodeAlgID( ber, start, 15, null );
            String[] parts = ParamStrings.splitOnSlash( name );
            name = AlgorithmNames.buildCipherName( parts );
            return new PbeAlgorithmId( false, parts, name, null );
            
        } catch ( ASN_Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not decode BER(" )
                                                                .append( e.getMessage() )
                                                                .append( ")" )
                                                                .toString() );
        }
    }
    
    public static int findNextOffset( byte[] ber, int start_ )  throws JSAFE_UnimplementedException {
        try {
            return AlgorithmID.findNextOffset( ber, start_, 11 );
        } catch ( ASN_Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not read BER data.(" )
                    .append( e.getMessage() )
                    .append( ")" )
                    .toString() );
        }
    }

    /**
     * Ignored for non-PBE identifiers; otherwise stores length bytes from start under the salt
     * key.
     */
    public void setSalt( byte[] salt, int start, int length ) {
        if ( !pbe ) {
            return;
        }
        
        params.set( "salt", ByteUtil.slice( salt, start, length ) );
    }
    
    @Override
    public byte[] getDerEncoding() throws JSAFE_UnimplementedException {
        try {
            return AlgorithmID.derEncodeAlgID( getJoinedName(), 15, null, 0, 0 );
        } catch ( ASN_Exception _e ) {
            throw new JSAFE_UnimplementedException( "Could not DER encode algorithm, " + "no supported OID for this transformation." );
        }
    }
    
    public boolean isPbe() {
        return pbe;
    }
    
    public byte[] getSalt() {
        // Non-PBE gives an empty array, while a PBE identifier with no salt set gives null.
        if ( !pbe ) {
            return new byte[ 0 ];
        }
        
        return AlgorithmParamAccess.getBytesOrDefault( params, "salt", null );
    }
    
    public int[] getIterationParams() {
        if ( !pbe || params == null ) {
            return new int[ 0 ]; 
        }
        
        // The iteration count defaults to 0 and the key bits to -1, which means absent. Example:
        // iterCount 1000 with no key bits gives {1000}; adding keyBits 128 gives {1000, 128}.
        int iterationCount = AlgorithmParamAccess.getIntOrDefault( params, "iterCount", 0 );
        int keyBits        = AlgorithmParamAccess.getIntOrDefault( params, KEY_BITS_PARAM, -1 );
        
        if ( keyBits == -1 ) {
            return new int[] { iterationCount };
        } else {
            return new int[] { iterationCount, keyBits };
        }
    }
 
    public String getCipherName() {
        // With pbe, part 0 is the PB prefix part, so the cipher is part 2 rather than part 1. A
        // name with too few parts throws ArrayIndexOutOfBoundsException here.
        return pbe ? parts[ 2 ]
                   : parts[ 1 ];
    }
    
    public String getHashName() {
        // Same shift as getCipherName: the hash is part 1 for PBE names and part 0 otherwise.
        return pbe ? parts[ 1 ]
                   : parts[ 0 ];
    }
}
