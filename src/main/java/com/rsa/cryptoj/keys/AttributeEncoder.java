/*
 * Converts between jsafe Attribute objects and Asn1Value trees built on the "Attribute" template.
 * attributeOf and algorithmAttribute compose new values. toDerArray and toList re-decode each
 * Attribute's own encoding. fromDerArray walks a decoded set back into Attribute objects. The
 * converters treat empty input differently, so callers must check whether they get back null or an
 * empty collection.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

public abstract class AttributeEncoder {

    /**
     * The value is wrapped in an inner array so it becomes the single member of the attribute's
     * set of values.
     */
    public static Asn1Value attributeOf(ObjectIdentifier2 oid, Asn1Value value) {                
        return Asn1Util.compose("Attribute", new Object[] { oid, new Object[] { value } });               
    }
    
    public static Asn1Value algorithmAttribute(ObjectIdentifier2 algorithmOID) {
    	return AlgorithmTable.toAlgorithmIdentifier(algorithmOID, null, null);
    }
    
    /**
     * Returns null rather than an empty array when attrs is null or has no elements.
     */
    public static Asn1Value[] toDerArray(Attribute[] attrs) {        
        if ((attrs == null) || (attrs.length==0)) {
            return null;
        }        
        Asn1Value[] result = new Asn1Value[attrs.length];        
        for (int i=0; i < result.length; i++) {
            result[i] = Asn1Util.decode("Attribute", attrs[i].getEncoded(), 0);
        }
        return result;
    }
    
    /**
     * Unlike toDerArray, a null argument gives an empty mutable list, and an empty array gives an
     * empty list too.
     */
    public static List<Asn1Value> toList(Attribute[] attrs) {        
    	List<Asn1Value> result = new ArrayList<Asn1Value>();
    	if (attrs == null) {
    		return result;
    	}
        for (int i=0; i < attrs.length; i++) {
            result.add(Asn1Util.decode("Attribute", attrs[i].getEncoded(), 0));
        }
        return result;
    }   
    
    public static Attribute[] fromDerArray(Asn1Value derAttrs) throws CMSException {
        if (derAttrs == null) {
            return null;
        }            
        // An empty decoded set returns null, the same as a null argument.
        int count = derAttrs.size(); 
        if (count == 0) {
            return null;
        }        
        Attribute[] result = new Attribute[count];
        for (int i=0; i<count; i++) {
            try {
                AttributeValue value = new AttributeValue(derAttrs.elementAt(i), false);
                result[i] = new Attribute(new ObjectID(value.getType().getValue().toString()), value.getValues());
            } catch (Asn1Exception e) {
                throw new CMSException("Invalid attribute value encountered.");
            }            
        }
        return result;
    }
    
}
