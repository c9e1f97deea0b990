/*
 * Decodes a key-agreement AlgorithmIdentifier from BER into a name plus decoded domain parameters,
 * and encodes domain components for EC or DH. fromBer first resolves the algorithm name, then
 * extracts the raw parameters field through decodeParams, and picks the DomainParamsCodec decoder
 * from that name. Missing or NULL parameters give an identifier with no domain and no variant.
 * ASN.1 failures are rethrown as JSAFE_UnimplementedException with the cause message in brackets.
 */
package com.rsa.cryptoj.keys;

import com.rsa.asn1.ASN_Exception;
import com.rsa.asn1.AlgorithmID;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

/**
 * A KeyAgree algorithm ID, carrying the domain parameters decoded for EC, DH
 * and X9.42 DH key agreement.
 */
public class KeyAgreeAlgorithmId extends AbstractAlgorithmId {
    private static final String X942DH_NAME           = "X942DH";
    DomainParams                domainParams;
    /**
     * EC, DH or X942DH when parameters were decoded, otherwise null; the three-argument
     * constructor always leaves it null. It keeps X9.42 input distinguishable after fromBer
     * renames it to DH.
     */
    String                      variant;

    KeyAgreeAlgorithmId( String simpleName, String name, DomainParams domainParams ) {
        super( simpleName, name, null );
        this.domainParams = domainParams;
    }

    KeyAgreeAlgorithmId( String simpleName, String name, DomainParams domainParams, String variant ) {
        super( simpleName, name, null );
        this.domainParams = domainParams;
        this.variant = variant;
    }

    /**
     * Returns the offset past the element starting at start_, using the same 6 argument that
     * fromBer passes to berDecodeAlgID, so callers can step over the identifier fromBer reads.
     */
    public static int findNextOffset( byte[] ber, int start_ ) throws JSAFE_UnimplementedException {
        try {
            return AlgorithmID.findNextOffset( ber, start_, 6 );
        } catch ( ASN_Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not read BER data. (" )
                    .append( e.getMessage() )
                    .append( ")" )
                    .toString() );
        }
    }

    public static KeyAgreeAlgorithmId fromBer( byte[] ber, int start, CryptoModule cm )
            throws JSAFE_UnimplementedException {
        String simpleName;
        try {
            simpleName = AlgorithmID.berDecodeAlgID( ber, start, 6, null );
        } catch ( ASN_Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Could not decode BER(" )
                    .append( e.getMessage() )
                    .append( ")" )
                    .toString() );
        }

        // The parameters are fetched by a second decode, because berDecodeAlgID is given no
        // container here; the result is the whole encoded field, so the decoders below read it
        // from offset 0.
        byte[] parameters = decodeParams( ber, start );
        if ( parameters == null || parameters.length == 0 ) {
            return new KeyAgreeAlgorithmId( simpleName, simpleName, null, null );

        } else {
            DomainParams domain;
            String variant;

            // Matching is exact and case-sensitive. A name without parameters is always accepted,
            // but with parameters only these three names are: ECDH-x with parameters, for example,
            // is rejected below.
            if ( simpleName.equals( "ECDH" ) ) {
                variant = "EC";
                domain = DomainParamsCodec.decodeDomainParams( "EC", parameters, 0, cm );

            } else if ( simpleName.equals( "DH" ) ) {
                variant = "DH";
                // DH and X942DH both use the flagged decoder with false, while EC uses the plain
                // one.
                domain = DomainParamsCodec.decodeDomainParamsWithFlag( variant,
                                                                       parameters,
                                                                       0,
                                                                       cm,
                                                                       false );
            } else if ( simpleName.equals( "X942DH" ) ) {
                variant = "X942DH";
                domain = DomainParamsCodec.decodeDomainParamsWithFlag( variant,
                                                                                       parameters,
                                                                                       0,
                                                                                       cm,
                                                                                       false );

                // X9.42 parameters are reported under the DH name.
                simpleName = "DH";
            } else {
                throw new JSAFE_UnimplementedException( simpleName + " not implemented" );
            }
            // The same string serves as the single name part and as the internal name.
            return new KeyAgreeAlgorithmId( simpleName, simpleName, domain, variant );
        }
    }

    public static byte[] encodeParams( String type, byte[][] components ) throws JSAFE_UnimplementedException {
        // Substring tests are checked in this order, so a type containing EC wins: ECDH is encoded
        // as EC, and X942DH reaches the DH branch.
        if ( type.indexOf( "EC" ) != -1 ) {
            // Null or empty components are rejected only for EC; the DH branch forwards them
            // unchecked.
            if ( components == null || components.length == 0 ) {
                throw new JSAFE_UnimplementedException( "EC parameters not set." );
            }
            return DomainParamsCodec.encodeECComponents( components );

        } else if ( type.indexOf( "DH" ) != -1 ) {
            return DomainParamsCodec.encodeDhParams( type, components );

        } else {
            throw new JSAFE_UnimplementedException( "Could not encode DER for " + type );
        }
    }

    /** Returns the encoded parameters of the AlgorithmIdentifier, or null if absent or NULL (tag 5). */
    private static byte[] decodeParams( byte[] ber, int start ) throws JSAFE_UnimplementedException {
        try {
            // Decodes the whole AlgorithmIdentifier again from start and takes its optional
            // parameters field.
            AnyValue prms = ( AnyValue ) Asn1Util.decode( "AlgorithmIdentifier", ber, start )
                    .withName( "parameters" );

            if ( prms == null || prms.getTagValue().getTag() == 5 ) {
                return null;
            } else {
                return prms.getEncodedCopy();
            }

        } catch ( Asn1Exception e ) {
            throw new JSAFE_UnimplementedException( new StringBuilder( "Invalid KeyAgree parameter BER encoding." )
                    .append( "(" )
                    .append( e.getMessage() )
                    .append( ")" )
                    .toString() );
        }
    }

    @Override
    public byte[] getDerEncoding() {
        return null;
    }

    public DomainParams getDomainParams() {
        return domainParams;
    }

    public String getVariant() {
        return variant;
    }

}
