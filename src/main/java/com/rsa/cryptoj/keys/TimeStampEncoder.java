/*
 * Produces a DER-encoded RFC 3161 TSTInfo from a `TimeStampParameters` captured at construction.
 * `openContentStream` returns a stream built around a `Closeable` whose `close` runs
 * `encodeToken`, so the token is written to `derWriter` only at that point. `encodeToken`
 * assembles the fields in TSTInfo order with helpers for the message imprint, accuracy and TSA
 * name. It then builds them against the named "TSTInfo" definition and always closes `derOutput`
 * afterwards.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.ContentType;
import com.rsa.jsafe.cms.Encoder;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class TimeStampEncoder extends Encoder {
    private final String policy;
    private final String hashAlgorithm;
    private final byte[] hashedMessage;
    private final BigInteger serialNumber;
    private final Date genTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName tsaName;
    private final X509ExtensionSpec extensions;
    
    /* Content stream; closing it encodes the TSTInfo. */
    private final NullOutputStream outputStream;
    
    public TimeStampEncoder(OutputStream derOutput, OutputStream encoderOutput, TimeStampParameters params, SecurityContext sc) {
        super(derOutput, encoderOutput, sc);
        policy = params.getPolicy();
        hashAlgorithm = params.getDigestAlgorithm();
        hashedMessage = params.getDigestValue();
        serialNumber = params.getSerialNumber();
        genTime = params.getGenTime();
        accuracy = params.getAccuracy();
        ordering = params.isOrdering();
        nonce = params.getNonce();
        tsaName = params.getTsaName();
        extensions = params.getExtensions();
        
        this.outputStream = new NullOutputStream(new Closeable() {
            @Override
            public void close() throws CMSException {
                encodeToken();
            }
        });
    }
    
    private Asn1Value algorithmIdentifier(ObjectIdentifier2 oid, String name) {
        if(oid == null)
            throw new IllegalArgumentException(MessageUtils.concat("Algorithm not supported: ", name));
        return new AlgorithmIdentifier(oid).toAsn1();
    }
    
    final void encodeToken() throws CMSException {
        
        try{
            // Components must follow the TSTInfo field order exactly. Each absent optional field
            // is added as null so that later fields keep their positions in the definition.
            List components = new ArrayList();
            // The TSTInfo version is always 1.
            components.add(new Asn1Integer(1L));
            components.add(new ObjectIdentifier2(policy));
            components.add(messageImprint());
            components.add(new Asn1Integer(serialNumber));
            components.add(new GeneralizedTime(genTime));
            components.add(encodeAccuracy());
            // Ordering defaults to FALSE in TSTInfo, so a false value is left out, as DER requires
            // for defaults.
            if(ordering)
                components.add(new BooleanValue(ordering));
            else
                components.add(null);
            
            if (nonce != null) {
                components.add(new Asn1Integer(nonce));
            } else {
                components.add(null);
            }
            
            if(tsaName != null)
                components.add(encodeTsaName());
            else
                components.add(null);
            
            if(extensions != null){
                Asn1Value extensionHolder = CertExtensionCodec.encodeExtensions(extensions);
                // Extensions are written with the context-specific tag [1].
                components.add(extensionHolder.getFieldTag(Asn1Util.contextTag(1)));
            }else{
                components.add(null);
            }
            
            Asn1Value tstInfo = Asn1Util.build("TSTInfo", components);
            tstInfo.writeDer(derWriter);
        }catch(Asn1Exception x){
            // Only the ASN.1 error message is kept; an `IllegalArgumentException` from an unknown
            // digest algorithm is not caught here.
            throw new CMSException("Could not encode data: " + x.getMessage());
        }finally{
            try{
                // derOutput is closed whether encoding succeeded or not, and a failure to
                // close is ignored.
                derOutput.close();
            }catch(IOException x){}
        }
    }
    
    private Asn1Value messageImprint(){
        List components = new ArrayList();
        String digestAlgorithmName = hashAlgorithm;
        // The digest name is mapped to an OID. A name with no mapping gives null, and
        // `algorithmIdentifier` then throws.
        ObjectIdentifier2 digestOID = AlgorithmMapper.digestOid(digestAlgorithmName);
        components.add(algorithmIdentifier(digestOID, digestAlgorithmName));
        components.add(new Asn1OctetString(hashedMessage));
        return Asn1Util.build("MessageImprint", components);
    }
    
    private Asn1Value encodeAccuracy(){
        // With no accuracy the whole field is omitted. Otherwise each of seconds, millis and
        // micros is encoded only when greater than zero, and a zero part is left out.
        if(accuracy == null) return null;
        
        List components = new ArrayList();
        if(accuracy.getSeconds() > 0)
            components.add(new Asn1Integer(accuracy.getSeconds()));
        else
            components.add(null);
        
        if(accuracy.getMillis() > 0)
            components.add(new Asn1Integer(accuracy.getMillis()));
        else
            components.add(null);
        
        if(accuracy.getMicros() > 0)
            components.add(new Asn1Integer(accuracy.getMicros()));
        else
            components.add(null);
        
        return Asn1Util.build("Accuracy", components);
    }
    
    private Asn1Value encodeTsaName(){
        List components = new ArrayList();
        // The TSA name's encoding is decoded into the "GeneralName" definition, wrapped as
        // "CMSGeneralName" and given the context-specific tag [0].
        Asn1Value gnValue = Asn1Util.decode("GeneralName", tsaName.getEncoded());
        components.add(gnValue);
        return Asn1Util.build("CMSGeneralName", components).getFieldTag(Asn1Util.contextTag(0));
    }
    
    @Override
    protected OutputStream openContentStream(ObjectIdentifier2 objectIdentifier){
        // The same stream is returned for every call, whatever OID is passed.
        return outputStream;
    }
    
    @Override
    public ContentType getType(){
        return ContentType.TIMESTAMP_INFO;
    }
}
