/*
 * An immutable holder of the inputs for one timestamp token, read by `TimeStampEncoder` when it is
 * built. The constructor checks the required fields first: policy, digest name, a digest value of
 * at least one byte, serial number and generation time. The accuracy, nonce, TSA name and
 * extensions may be null. Dates are copied and extensions cloned both on the way in and on the way
 * out, so callers cannot change the stored `Date` or extensions.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.GeneralName;
import com.rsa.jsafe.cert.X509ExtensionSpec;
import com.rsa.jsafe.cms.Accuracy;
import com.rsa.jsafe.cms.CMSParameters;

import java.math.BigInteger;
import java.util.Date;

public final class TimeStampParameters implements CMSParameters{
    private final String policy;
    private final String digestAlgorithm;
    private final byte[] digestValue;
    private final BigInteger serialNumber;
    private final Date genTime;
    private final Accuracy accuracy;
    private final boolean ordering;
    private final BigInteger nonce;
    private final GeneralName tsaName;
    private final X509ExtensionSpec extensions;
    
    public TimeStampParameters(String policy, String digest, byte[] digestValue, BigInteger serialNumber, Date generationTime, Accuracy accuracy, boolean ordering, BigInteger nonce, GeneralName tsaName, X509ExtensionSpec extensions) {
        // Validation runs before any field is read, so a null generation time fails with the
        // message below rather than on `getTime()`.
        this.validateArguments(policy, digest, digestValue, serialNumber, generationTime);
        this.policy = policy;
        this.digestAlgorithm = digest;
        this.digestValue = ByteUtil.copy(digestValue);
        this.serialNumber = serialNumber;
        this.genTime = new Date(generationTime.getTime());
        this.accuracy = accuracy;
        this.ordering = ordering;
        this.nonce = nonce;
        this.tsaName =  tsaName;
        this.extensions =  (X509ExtensionSpec)(extensions == null ? null : extensions.clone());
    }
    
    private void validateArguments(String policy, String digest, byte[] digestValue, BigInteger serialNumber, Date generationTime){
        // An empty digest value is rejected along with the nulls, even though the message mentions
        // only null.
        if(policy == null || digest == null || digestValue == null || digestValue.length < 1 || serialNumber == null || generationTime == null)
            throw new IllegalArgumentException("Policy, digest, digest value, serial number or generation time cannot be null.");
    }
    
    public String getPolicy(){
        return policy;
    }
    
    public String getDigestAlgorithm(){
        return digestAlgorithm;
    }
    
    public byte[] getDigestValue(){
    	return ByteUtil.copy(digestValue);
    }
    
    public BigInteger getSerialNumber(){
        return serialNumber;
    }
    
    public Date getGenTime(){
        // A fresh `Date` is returned each time, so changing it does not alter this object.
        return new Date(genTime.getTime());
    }
    
    public Accuracy getAccuracy(){
        return accuracy;
    }
    
    public boolean isOrdering(){
        return ordering;
    }
    
    public BigInteger getNonce(){
        return nonce;
    }
    
    public GeneralName getTsaName(){
        return tsaName;
    }
    
    public X509ExtensionSpec getExtensions(){
        if(extensions == null)
            return null;
        
        // Each call returns a new clone; null stays null.
        return (X509ExtensionSpec)extensions.clone();
    }
}
