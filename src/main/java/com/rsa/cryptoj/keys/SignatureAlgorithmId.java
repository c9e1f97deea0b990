/*
 * Names a digest or signature algorithm that carries no parameters, created from a plain name or
 * decoded from BER. Its length and digest work is passed to ObjectIdentifiers under the internal
 * name that AlgorithmNames.identityName builds. A separate static helper extracts the digest bytes
 * from a BER DigestInfo. Decoding failures become JSAFE exceptions carrying the cause message,
 * while a failed DER encoding returns null instead of throwing.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.jsafe.JSAFE_InputException;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/** Algorithm identifier without input parameters, with helpers for decoding a DigestInfo. */
public final class SignatureAlgorithmId extends AbstractAlgorithmId {

    private SignatureAlgorithmId( String part, String name ) {
        super( part, name, null );
    }
    
    public static SignatureAlgorithmId fromName( String simpleName ) {
        return new SignatureAlgorithmId( simpleName, AlgorithmNames.identityName( simpleName ) );
    }

    public static SignatureAlgorithmId fromBer( byte[] ber, int start ) throws JSAFE_UnimplementedException {
        try {
            // The decoded name becomes the single name part and is also the input to identityName.
            String algName = AlgorithmID.berDecodeAlgID( ber, start, 11, null );
            return new SignatureAlgorithmId( algName, AlgorithmNames.identityName( algName ) );

        } catch ( ASN_Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not decode BER(" )
                                                                .append( e.getMessage() )
                                                                .append( ")" )
                                                                .toString() );
        }
    }
    
    /** Extracts the digest from the input BER-encoded DigestInfo. Returns an empty array if there is none. */
    public static byte[] decodeDigest( byte[] input, int offset ) throws JSAFE_InputException {
        try {
            // Decodes the whole DigestInfo at offset and takes its digest field; only
            // Asn1Exception is converted into JSAFE_InputException.
            Asn1OctetString octets = ( Asn1OctetString ) Asn1Util.decode( "DigestInfo", input, offset )
                    .withName( "digest" );
            
            if ( octets == null ) {
                return new byte[ 0 ];
            } else {
                return octets.getBytes();
            }
        } catch ( Asn1Exception e ) {
            throw new JSAFE_InputException( new StringBuilder( "Could not decode BER. (" )
                    .append( e.getMessage() )
                    .append( ")" )
                    .toString() );
        }
    }
    
    public static int findNextOffset( byte[] ber, int start_ )  throws JSAFE_UnimplementedException {
        try {
            // Uses the same 11 argument as fromBer, so the element stepped over matches the one
            // fromBer would decode.
            return AlgorithmID.findNextOffset( ber, start_, 11 );
        } catch ( ASN_Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not read BER data.(" )
                        .append( e.getMessage() )
                        .append( ")" )
                        .toString() );
        }
    }
    
    public int getSignatureLength( int writtenLen ) {
        // Both delegating methods pass the internal name, not the joined name, so their behaviour
        // follows identityName's result.
        return ObjectIdentifiers.strengthOf( name, writtenLen );
    }
    
    public int process( byte[] in, int inOffset, int blockLen, byte[] output, int outOffset ) {
        return ObjectIdentifiers.digestTo( name, in, inOffset, blockLen, output, outOffset );
    }
    
    @Override
    public byte[] getDerEncoding() {
        try {
            // The joined name here is the single part given at construction, that is, the name as
            // passed to fromName or as decoded by fromBer.
            return AlgorithmID.derEncodeAlgID( getJoinedName(), 11, null, 0, 0 );
        } catch ( ASN_Exception _e ) {
            return null;
        }
    }
}
