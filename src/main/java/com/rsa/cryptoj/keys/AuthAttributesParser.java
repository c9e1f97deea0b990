/*
 * Parses the authenticated attributes of a CMS message. It computes a MAC over their encoding,
 * pulls out the mandatory contentType and messageDigest attributes, and keeps every other
 * attribute as an Attribute. parseAttributes does all the work and must run first: until then
 * getMac, getContentType and getMessageDigest return null, and getAttributes returns an empty
 * array. The MAC is computed before any attribute is checked, so mac is set even when parsing
 * later throws.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

public class AuthAttributesParser extends AbstractCmsEnvelope {

    /**
     * Attributes other than contentType and messageDigest, kept in input order.
     */
    private Attribute[] attributes;
    private byte[] encodedAttributes;
    /**
     * Output of the IncrementalCipher over the retagged encoding. It is distinct from digest,
     * which holds the value carried inside the messageDigest attribute.
     */
    private byte[] mac;
    private ObjectIdentifier2 contentType;
    private byte[] digest;

    /**
     * Feeds the whole retagged encoding in one update, then finalizes and returns the algorithm's
     * output.
     */
    private byte[] computeDigest(IncrementalCipher algo) {
        algo.engineUpdate(encodedAttributes, 0, encodedAttributes .length);
        return algo.engineDoFinal();
    }

    /**
     * Requires exactly one value. That value's full encoding is decoded as an OBJECT IDENTIFIER,
     * and a decoding error surfaces as CMSException.
     */
    private void parseContentType(Asn1Value contentTypeAttrValues) throws CMSException {
        if(contentTypeAttrValues.size() != 1){
            throw new CMSException("AuthAttributes contains invalid content type attribute, " +
                    "expected a single value.");
        }
        byte[] contents = ((AnyValue)contentTypeAttrValues.elementAt(0)).getEncoded();
        try {
            contentType = (ObjectIdentifier2)Asn1Util.decode(ObjectIdentifierType.INSTANCE,
                    contents);
        }
        catch (Asn1Exception e) {
            throw new CMSException("AuthAttributes contains invalid contentType attribute value");
        }
    }

    /**
     * Same single-value rule as parseContentType. Here the value is decoded as an OCTET STRING and
     * its bytes are stored in digest.
     */
    private void parseMessageDigest(Asn1Value messageDigestAttrValues) throws CMSException {
        if(messageDigestAttrValues.size() != 1){
            throw new CMSException("AuthAttributes contains invalid message digest attribute, " +
                    "expected a single value.");
        }
        byte[] contents = ((AnyValue)messageDigestAttrValues.elementAt(0)).getEncoded();
        try {
            digest =  ((Asn1OctetString)Asn1Util.decode(OctetStringType.INSTANCE,contents)).getBytes();
        }
        catch (Asn1Exception e) {
            throw new CMSException("AuthAttributes contains invalid message digest attribute value");
        }
    }

    public void parseAttributes(Asn1Value attributes, byte[] encodedAttributes,
            IncrementalCipher algo) throws CMSException {
        this.encodedAttributes = encodedAttributes;
        // replace the first byte (tag) with the SET OF tag (0x31) for the calculation
        this.encodedAttributes[0] = 0x31;
        mac = computeDigest(algo);
        List<Attribute> result = new ArrayList<>();
        boolean hasContentType = false;
        boolean hasMessageDigest = false;
        int number = attributes.size();
        // For example, a set holding only contentType fails here, before the loop checks which
        // attributes are present.
        if(number < 2) {
            throw new CMSException("The authAttributes need to contain minimum of two attributes, " +
                    "content type and message digest of the content info");
        }
        for(int i =0; i < number;i++){
            final Asn1Value attrVal = attributes.elementAt(i);
            // Element 0 of each attribute is its type OID and element 1 is its value set. A second
            // contentType attribute overwrites the first.
            if(attrVal.elementAt(0).equals(new ObjectIdentifier2("1.2.840.113549.1.9.3"))){
                parseContentType(attrVal.elementAt(1));
                hasContentType = true;
            }
            else if(attrVal.elementAt(0).equals(new ObjectIdentifier2("1.2.840.113549.1.9.4"))){
                    parseMessageDigest(attrVal.elementAt(1));
                    hasMessageDigest = true;
            }
            else{
                try {
                    // Any other attribute is converted to a public Attribute through its OID
                    // string and its values.
                    AttributeValue av = new AttributeValue(attrVal, false);
                    result.add(new Attribute(new ObjectID(av.getType().getOid().toString()), av.getValues()));
                }
                catch (Asn1Exception e) {
                    throw new CMSException("Invalid attribute value encountered.");
                }
            }
        }
        // The count check alone is not enough: a set with two contentType attributes passes it but
        // fails here.
        if(!hasContentType || !hasMessageDigest){
            throw new CMSException("Mandatory authenticated attributes (contentType and messageDigest " +
                    "were not present.");
        }

        this.attributes = result.toArray(new Attribute[0]);
    }

    public Attribute[] getAttributes() {
        if (attributes == null) {
            return new Attribute[0];
        }
        return attributes;
    }

    public byte[] getMac(){
        return mac;
    }

    public ObjectIdentifier2 getContentType() {
        return contentType;
    }

    public byte[] getMessageDigest(){
        return digest;
    }

    }
