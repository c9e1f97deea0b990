/*
 * Holds a repeated ASN.1 field whose elements all follow one template container. Decoding walks
 * the constructed content, fills a fresh copy of the template for each element and keeps the
 * copies in order. Encoding concatenates the DER of the elements added with addContainer. The
 * element list is shared state: decoding replaces it and clear empties it.
 */
package com.rsa.asn1;

import java.util.ArrayList;
import java.util.List;

/**
 * A SEQUENCE OF or SET OF field (ofType 0x3000 or 0x3100). Decoding fills one copy of the element
 * template per element; for encoding the elements are the containers added with addContainer.
 */
public class OfContainer extends ASN1Container
{
    private final int ofType;
    private final ASN1Container template;
    private final List<ASN1Container> elements = new ArrayList<ASN1Container>();

    public OfContainer(int special, int ofType, ASN1Container template)
    {
        // Passes dataPresent false and tag 0 to the base class.
        super(special, false, 0);
        this.ofType = ofType;
        this.template = template;
    }

    public OfContainer(int special, boolean dataPresent, int tag, int ofType, ASN1Container template)
    {
        super(special, dataPresent, tag);
        this.ofType = ofType;
        this.template = template;
    }

    public void addContainer(ASN1Container container) throws ASN_Exception
    {
        if (container == null)
        {
            throw new ASN_Exception("No container to add.");
        }
        elements.add(container);
    }

    public int getContainerCount()
    {
        return elements.size();
    }

    public ASN1Container containerAt(int index) throws ASN_Exception
    {
        if (index < 0 || index >= elements.size())
        {
            throw new ASN_Exception("No element " + index + " in the ASN.1 list.");
        }
        return elements.get(index);
    }

    int universalTag()
    {
        // The universal tag is the high byte of ofType, so 0x3000 gives 0x30 and 0x3100 gives
        // 0x31.
        return (ofType >> 8) & 0xFF;
    }

    void clear()
    {
        super.clear();
        elements.clear();
    }

    void decodeValue(byte[] ber, Tlv t) throws ASN_Exception
    {
        if (!t.constructed())
        {
            throw new ASN_Exception("Invalid SEQUENCE OF encoding.");
        }
        // Elements from an earlier decode or from addContainer calls are dropped first, so the
        // list holds only the elements of this encoding.
        elements.clear();
        int p = t.contentStart;
        while (p < t.contentEnd)
        {
            Tlv element = Tlv.read(ber, p, t.contentEnd);
            // Each element is decoded into a copy, which leaves the template empty so it can be
            // copied again for the next element.
            ASN1Container c = template.copy();
            if (!c.matches(element.id))
            {
                throw new ASN_Exception("Unexpected element in a SEQUENCE OF.");
            }
            ASN1.decodeElement(c, ber, element);
            elements.add(c);
            // The end of each element becomes the next start, so the loop consumes exactly the
            // bytes up to contentEnd.
            p = element.end;
        }
        // The recorded data covers the whole TLV, header included, from t.start to t.end.
        setData(ber, t.start, t.end - t.start);
    }

    byte[] encodeValue() throws ASN_Exception
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (ASN1Container c : elements)
        {
            // Each element is encoded on its own and appended in list order; the result holds only
            // the content octets, with no outer header.
            byte[] element = ASN1.derEncode(new ASN1Container[] { c });
            out.write(element, 0, element.length);
        }
        return out.toByteArray();
    }

    ASN1Container copy()
    {
        // The copy gets its own copy of the template and the same header settings, but an empty
        // element list.
        return new OfContainer(special, dataPresent, tag, ofType, template.copy());
    }
}
