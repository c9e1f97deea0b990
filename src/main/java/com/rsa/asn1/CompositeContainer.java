package com.rsa.asn1;

/**
 * A template of several containers that stands as one element, for instance one SEQUENCE with its
 * fields as the element of an OfContainer.
 */
public class CompositeContainer extends ASN1Container
{
    private final ASN1Container[] containers;

    public CompositeContainer(ASN1Container[] containers)
    {
        super(0, true, 0);
        this.containers = containers;
    }

    public ASN1Container[] getContainers()
    {
        return containers;
    }

    int universalTag()
    {
        // The element is known by its first container's tag. An empty template has none (-1).
        return containers.length == 0 ? -1 : containers[0].outerTag();
    }

    boolean matches(int identifier)
    {
        // Only the first container decides; the rest are checked while decoding.
        return containers.length != 0 && containers[0].matches(identifier);
    }

    void decodeValue(byte[] ber, Tlv t) throws ASN_Exception
    {
        // Decoding starts at t.start, identifier included, because the first container is the
        // element itself. The template must use up the whole element, or trailing octets would go
        // unread.
        if (ASN1.berDecode(ber, t.start, containers) != t.end - t.start)
        {
            throw new ASN_Exception("Unexpected data after an element.");
        }
        setData(ber, t.start, t.end - t.start);
    }

    byte[] encodeValue() throws ASN_Exception
    {
        return ASN1.derEncode(containers);
    }

    ASN1Container copy()
    {
        ASN1Container[] copies = new ASN1Container[containers.length];
        for (int i = 0; i < containers.length; i++)
        {
            // a container listed twice (an EndContainer, say) stays one container
            int j = 0;
            while (j < i && containers[j] != containers[i])
            {
                j++;
            }
            copies[i] = j < i ? copies[j] : containers[i].copy();
        }
        return new CompositeContainer(copies);
    }
}
