/*
 * Describes an RSA transformation built from a slash-separated name or decoded from a BER
 * AlgorithmIdentifier, with its settings held in module-provided AlgInputParams. The first name
 * part decides whether it is RSA at all; when it is not, the padding, OAEP and blinding accessors
 * return neutral values and only setParams and getSharedDataInts do real work. The full OAEP form
 * has six parts: RSA, padding, hash, mask generation, mask hash and label source. fromBer turns
 * the decoded OID name into such a name, and getDerEncoding maps it back before encoding.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.asn1.EncodedContainer;
import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.jsafe.JSAFE_InvalidParameterException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

public final class RsaAlgorithmId extends AbstractAlgorithmId{
    private static final String RSA_NAME              = "RSA";
    /**
     * getPartCount reports this instead of the real part count for non-RSA identifiers.
     */
    private static final int    DEFAULT_PART_COUNT    = 3;
    private static final String PKCS1_PADDING         = "PKCS1Block02Pad";
    private static final String OAEP_PADDING          = "PKCS1V2OAEPPad";
    private static final String OAEP_PARSE_ERROR      = "Invalid RSA OAEP parameter BER encoding. ";
    
    
    /** True if the first name part is "RSA" or an RSA variant. */
    private boolean rsa;
    
    private RsaAlgorithmId( String[] parts, String name, AlgInputParams params ) {
        super( parts, name, params );
        // Example: RSA and RSA-x give true; RSAX gives false because the character after RSA is
        // not a dash.
        rsa = AlgorithmNameUtil.matchesName( parts[ 0 ], RSA_NAME );
    }

    public static RsaAlgorithmId fromName( CryptoModule module, String name ) throws 
            JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        String[] parts = ParamStrings.splitOnSlash( name );
        AlgInputParams params = module.newAlgInputParams();
        name = AlgorithmNames.buildRsaName( parts, params );
        return new RsaAlgorithmId( parts, name, params );
    }
    
    public static RsaAlgorithmId fromBer( CryptoModule module, byte[] ber, int start ) throws 
            JSAFE_InvalidParameterException, JSAFE_UnimplementedException {
        // Receives the raw parameters berDecodeAlgID finds; only the OAEP branch reads it.
        EncodedContainer container = new EncodedContainer( 130816 );
        
        String oid;
        AlgInputParams params = module.newAlgInputParams();
        
        try {            
            oid = AlgorithmID.berDecodeAlgID( ber, start, 2, container );
        } catch ( ASN_Exception e ) {        
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not read BER data. (" )
            .append( e.getMessage() )
            .append( ")" )
            .toString() );
        
        }

        
        // Set before the name is built, so decoded identifiers start with the same value
        // getBlinding defaults to.
        params.set( "blinding", 2 );
        String mode;
        
        // An OAEP OID with no parameters is rejected. With parameters, the four decoded names are
        // appended to make a six-part name. A bare RSA OID becomes RSA/PKCS1Block02Pad, and any
        // other decoded name is used unchanged.
        if ( oid.equals( "RSA/PKCS1V2OAEPPad" ) ) {
            if ( !container.dataPresent ) {
                throw new JSAFE_UnimplementedException( OAEP_PARSE_ERROR );
            }
            mode = withOaepParams( oid, container.data, container.dataOffset, params );
        } else if ( oid.equals( RSA_NAME ) ) {
            mode = "RSA/PKCS1Block02Pad";
        } else {
            mode = oid;
        }
        
        String[] parts = ParamStrings.splitOnSlash( mode );
        String name = AlgorithmNames.buildRsaName( parts, params );        
        return new RsaAlgorithmId( parts, name, params );
    }
    
    /** Appends the decoded OAEP hash, mask generation, mask hash and label source names to the name. */
    private static String withOaepParams( String oid, byte[] data, int offset, 
            AlgInputParams params ) throws JSAFE_UnimplementedException {
        
        // With hash H, mask generation M, mask hash MH and label source L, the result is
        // RSA/PKCS1V2OAEPPad/H/M/MH/L, so the decoded names become parts 2 to 5.
        StringBuffer out = new StringBuffer( oid );
        
        try {
            OaepParams oaepParams = DomainParamsCodec.decodeOaepParams( 
                    data, offset );
                        
            out.append( "/" )
               .append( oaepParams.hashAlgorithm )
               .append( "/" )
               .append( oaepParams.maskGenAlgorithm )
               .append( "/" )
               .append( oaepParams.maskHashAlgorithm )
               .append( "/" )
               .append( oaepParams.labelAlgorithm );
            // Stored under the same key that encodeOaepParams and getPSpecified read.
            params.set( "pSpecified", oaepParams.labelData );
        } catch ( InvalidAlgorithmParameterException ex ) {
            throw new JSAFE_UnimplementedException( 
                new StringBuilder( OAEP_PARSE_ERROR )
                .append( ex.getMessage() )
                .toString() 
            );
        }
        
        return out.toString();
    }
    
    private byte[] encodeOaepParams() throws JSAFE_UnimplementedException {
        byte[] labelData;
        try {
            labelData = (byte[])params.get( "pSpecified" );
            // Needs the six-part OAEP name, with parts 2 to 5 in the order withOaepParams appends
            // them; a shorter name throws ArrayIndexOutOfBoundsException.
            return DomainParamsCodec.encodeOaepParams( parts[ 2 ], parts[ 3 ], parts[ 4 ], parts[ 5 ],
                    labelData );
        } catch ( InvalidAlgorithmParameterException ex ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( 
                    "Could not DER encode the OAEP AlgID parameters. " )
                    .append( ex.getMessage() )
                    .toString() );
        }
    }
    
    public void setBlinding( int blindingCount ) {
        if(rsa == false)
            return;
        // Values outside 0 to 2, and any call on a non-RSA identifier, are ignored without error.
        if( blindingCount < 0 || blindingCount > 2 ) {
            return;
        }
        params.set( "blinding", blindingCount );
    }
    
    public void setPSpecified( byte[] value, int valueStart, int valueLength ) {
        // Ignored if !rsa or without full OAEP name parts
        if(rsa == false)
            return;
        
        if ( parts.length != 6 ) {
            return;
        }
        
        // Stores valueLength bytes from valueStart as the OAEP label that getDerEncoding encodes.
        params.set( "pSpecified", ByteUtil.slice( value, valueStart, valueLength ) );
    }
    
    public void setParams(int[] value) throws JSAFE_InvalidParameterException {
        // Uses the same test as the rsa flag: RSA names reject shared data, and other names pass
        // value on to AlgorithmNames.setSharedData.
        if ( AlgorithmNameUtil.matchesName( parts[0], RSA_NAME ) ) {
            throw new JSAFE_InvalidParameterException( "Unexpected parameters." );
        }
        AlgorithmNames.setSharedData( value, params );
    }
    
    @Override
    public byte[] getDerEncoding() throws JSAFE_UnimplementedException {
        // A non-RSA identifier yields an empty array rather than an encoding.
        if ( !rsa ) {
            return new byte[ 0 ];
        }

        byte[] parameters         = null;
        
        String oid = this.getJoinedName();
        
        // Reverses fromBer. OAEP encodes its parameters under the two-part OAEP name,
        // PKCS1Block02Pad encodes as bare RSA, and any other padding keeps the full joined name
        // with no parameters.
        if ( getPadding().equals( OAEP_PADDING ) ) {
            parameters = encodeOaepParams();
            oid = "RSA/PKCS1V2OAEPPad";
        } else if ( getPadding().equals( PKCS1_PADDING ) ) {
            oid = RSA_NAME;
        }
        
        try {
            return AlgorithmID.derEncodeAlgID( 
                    oid, 
                    2, 
                    parameters, 
                    0,
                    parameters == null ? 0 
                                       : parameters.length,
                    true);
            
        } catch ( ASN_Exception ex ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "DER for " )
                .append( getJoinedName() )
                .append( " unknown(" )
                .append( ex.getMessage() )
                .append( ")" ).toString() );
        }
        
    }
    
    public byte[] getPSpecified() {
        if(!(rsa && parts.length == 6))
            return null;
        
        return AlgorithmParamAccess.getBytesOrDefault( params, "pSpecified", null );
    }
    
    public String getBaseName() {
        // Takes the first piece of part 0 after splitting it on a dash, so a suffix such as the
        // one in RSA-x is dropped.
        return ParamStrings.split( parts[ 0 ], "-" )[ 0 ];
    }
    
    /**
     * Non-RSA gives an empty string. A one-part RSA name reports PKCS1 padding, which is the same
     * padding fromBer assigns to a bare RSA OID.
     */
    public String getPadding() {
        if(!rsa)
            return "";
        
        if( parts.length == 1 ) {
            return PKCS1_PADDING; // default padding for "RSA"
        }
        return parts[ 1 ];
    }
    
    public String getHashName() {
        // Each of the four OAEP name getters returns null unless the name is RSA with exactly six
        // parts.
        if(!(rsa && parts.length == 6))
            return null;
        
        return parts[ 2 ];
    }
    public String getMgfName() {
        if(!(rsa && parts.length == 6))
            return null;
        
        return parts[ 3 ]; 
    }
    
    public String getMgfHashName() {
        if(!(rsa && parts.length == 6))
            return null;
        
        return parts[ 4 ];
    }
    public String getPSourceName() {
        if(!(rsa && parts.length == 6))
            return null;
        
        return parts[ 5 ];
    }
    public String getKeyAlgorithm() {
        if ( AlgorithmNameUtil.matchesName( parts[ 0 ], RSA_NAME ) ) {
            return RSA_NAME;
        }
        return "EC"; 
    }
    
    public int[] getSharedDataInts() {
        if ( AlgorithmNameUtil.matchesName( parts[ 0 ], RSA_NAME ) ) {
            return new int[ 0 ];
        }
        byte[] sharedData1 = AlgorithmParamAccess.getBytes( params, "sharedData1" );
        byte[] sharedData2 = AlgorithmParamAccess.getBytes( params, "sharedData2" );
        // Each present array contributes its length followed by its bytes, so it takes length plus
        // one slots. Example: sharedData1 {1, (byte) 0xFF} and no sharedData2 give {2, 1, 255}.
        int[] result = new int[ ( sharedData1 == null ? 0 : sharedData1.length + 1 )
                        + ( sharedData2 == null ? 0 : sharedData2.length + 1 )];
        int k = 0;
        if ( sharedData1 != null ) {
            result[ k++ ] = sharedData1.length;
            for ( int i = 0; i < sharedData1.length; i++ ) {
                // Widens a signed byte to 0..255: (byte) 0xFF is -1, and adding 0x100 gives 255.
                result[ k ] = sharedData1[ i ] + ( sharedData1[ i ] < 0 ? 0x100 : 0 );
                k++;
            }
        }
        if ( sharedData2 != null ) {
            result[ k++ ] = sharedData2.length;
            for ( int i = 0; i < sharedData2.length; i++ ) {
                result[ k ] = sharedData2[ i ] + ( sharedData2[ i ] < 0 ? 0x100 : 0 );
                k++;
            }
        }
        return result;
    }
    
    public int[] getExtraInts() {
        int[] toret = new int[ 0 ];
        return toret;
    }
    
    /**
     * Non-RSA always reports 0 whatever is stored; RSA falls back to 2 when no blinding was set.
     */
    public int getBlinding() {
        // Defaults to 2 when unset.
        if(rsa)
            return AlgorithmParamAccess.getIntOrDefault( params, "blinding", 2 );
        
        return 0;
    }
    
    public void resetBlinding() {
        // Unlike setBlinding, this also writes for non-RSA identifiers, storing 0.
        params.set( "blinding", rsa ? 2 : 0 );
    }
    
    
    public int getPartCount() {
        if(rsa)
            return parts.length;
        
        return DEFAULT_PART_COUNT;
    }
}
