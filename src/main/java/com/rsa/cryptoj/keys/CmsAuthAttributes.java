package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cert.ObjectID;
import com.rsa.jsafe.cms.CMSException;

import java.util.ArrayList;
import java.util.List;

/**
 * This class implements a wrapper for processing CMS Attribute set.
 */
public class CmsAuthAttributes extends AbstractCmsEnvelope {

    private ObjectIdentifier2 contentType;
    private Attribute[] attributes;
    private byte[] encoded;

    private void parseContentType(Asn1Value contentTypes) throws CMSException {

        if (contentTypes.size() != 1) {
            throw new CMSException("AuthAttributes contains invalid content type attribute, expected a single value.");
        }

        // The single value is decoded as an object identifier.
        AnyValue anyValue = (AnyValue) contentTypes.elementAt(0);
        byte[] contentTypeValue = anyValue.getEncoded();
        try {
            this.contentType = (ObjectIdentifier2) Asn1Util.decode(ObjectIdentifierType.INSTANCE, contentTypeValue);
        } catch (Asn1Exception e) {
            throw new CMSException("AuthAttributes contains invalid contentType attribute value");
        }
    }

    /**
     * Parse CMS authenticated attributes.
     *
     * @param authAttributes
     *            CMS AuthAttributes
     * @param originalEncoded
     *            Original encoded attributes; the first byte is replaced with the SET tag.
     *
     * @throws CMSException
     *             If the attributes are invalid or the content type attribute is missing.
     */
    public void parseAuthAttributes(Asn1Value authAttributes, byte[] originalEncoded) throws CMSException {

        // The caller's array is kept and modified in place, and getEncoded returns that same
        // array.
        encoded = originalEncoded;

        // Replace the implicit tag [0] with the constructed SET tag (0x31).
        encoded[0] = 49;

        int numAttributes = authAttributes.size();
        if (numAttributes < 1) {
            throw new CMSException(
                "The authAttributes need to contain minimum of one attribute, content type of the content info");
        }

        List<Attribute> jcaAttributes = new ArrayList<>();

        boolean foundContentType = false;
        for (int i = 0; i < numAttributes; ++i) {
            Asn1Value attribute = authAttributes.elementAt(i);

            Asn1Value objectId = attribute.elementAt(0);

            // The content-type attribute is kept out of getAttributes. If it occurs more than
            // once, the last value parsed wins.
            if (objectId.equals(new ObjectIdentifier2("1.2.840.113549.1.9.3"))) {
                // We know it's a single value attribute:
                Asn1Value contentType = attribute.elementAt(1);
                parseContentType(contentType);
                foundContentType = true;
            } else {
                AttributeValue attrValue;
                try {
                    attrValue = new AttributeValue(attribute, false);
                    Attribute jcaAttribute =
                        new Attribute(new ObjectID(attrValue.getType().getOid().toString()), attrValue.getValues());
                    jcaAttributes.add(jcaAttribute);

                } catch (Asn1Exception e) {
                    // The underlying Asn1Exception is not kept as the cause.
                    throw new CMSException("Invalid attribute value encountered.");
                }
            }
        }

        if (!foundContentType) {
            // Every authAttribute contains at least content type
            throw new CMSException("Mandatory authenticated attribute (contentType) is not present.");
        }
        this.attributes = jcaAttributes.toArray(new Attribute[0]);
    }

    /**
     * Returns the attributes other than the content type.
     *
     * @return Array of attributes, empty if none were parsed.
     */
    public Attribute[] getAttributes() {
        // Before parsing, an empty array is returned rather than null.
        return attributes != null ? attributes : new Attribute[0];
    }

    /**
     * Returns the contentType found within the attributes.
     *
     * @return The contentType object.
     */
    public ObjectIdentifier2 getContentType() {
        return contentType;
    }

    /**
     * Returns the encoded AuthAttributes.
     *
     * @return The <code>ASN.1</code> encoded AuthAttributes with the SET tag in the first byte.
     */
    public byte[] getEncoded() {
        return encoded;
    }
}
