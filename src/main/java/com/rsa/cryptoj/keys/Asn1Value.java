/*
 * Abstract base for ASN.1 values. It keeps the value's AsnType, a length value, and the content
 * and total lengths derived from them when the value is built. Subclasses supply the content
 * writers, sameDefinition and the equality methods. The three public writers here put an
 * explicit-tag header around that content when the type has one. The container and sequence
 * accessors throw Asn1Exception unless a subclass overrides them.
 */
package com.rsa.cryptoj.keys;

public abstract class Asn1Value
{
    private static final String CONTAINER_ERROR = "Value is not of a container type.";
    private static final String SEQUENCE_ERROR = "Value is not a SEQUENCE or SET.";

    final AsnType type;
    final long tagValue;
    private final long contentLength;
    private final long totalLength;

    /**
     * The type must be non-null and have an implicit tag. A tagValue of -1 marks an unknown length
     * and leaves both derived lengths at -1. Otherwise contentLength is tagValue itself, or
     * BerEncoder.encodedLength of the implicit tag over tagValue when hasExplicitTag is passed.
     * totalLength adds a further explicit-tag encoding only when the type has an explicit tag.
     */
    Asn1Value(AsnType tag, long tagValue, boolean hasExplicitTag)
    {
        if (tag == null)
        {
            throw new IllegalArgumentException("type parameter is null.");
        }

        if (tag.getImplicitTag() == -1)
        {
            throw new Asn1Exception("Cannot construct a value for a type " +
                    "without an implicit tag defined.");
        }

        this.type = tag;
        this.tagValue = tagValue;

        if (tagValue != -1)
        {
            contentLength = hasExplicitTag ?
                    BerEncoder.encodedLength(type.getImplicitTag(), tagValue) :
                    tagValue;

            totalLength = type.hasExplicitTag() ?
                    BerEncoder.encodedLength(type.getExplicitTag(), contentLength) :
                    contentLength;
        }
        else
        {
            contentLength = -1;
            totalLength = -1;
        }
    }

    /**
     * True whenever a length was supplied at construction (tagValue not -1), which is what
     * writeDer requires.
     */
    public final boolean hasExplicitTag()
    {
        return tagValue != -1;
    }

    public final long getEncodedLength()
    {
        return totalLength;
    }

    public String getUniversalTag()
    {
        return toString();
    }

    public final AsnType getTagValue()
    {
        return type;
    }

    public int size()
    {
        throw new Asn1Exception(CONTAINER_ERROR);
    }

    /**
     * Both retagging methods return a new value of the same kind, built by the subclass's
     * sameDefinition from the type that AsnType returns for the new tag.
     */
    public final Asn1Value withTag(int tag)
    {
        return sameDefinition(type.withExplicitTag(tag));
    }

    public Asn1Value getFieldTag(int index)
    {
        return sameDefinition(type.withTag(index));
    }

    public Asn1Value withExplicitTag(int index)
    {
        throw new Asn1Exception(SEQUENCE_ERROR);
    }

    public Asn1Value elementAt(int index)
    {
        throw new Asn1Exception(CONTAINER_ERROR);
    }

    public Asn1Value withName(String uid)
    {
        throw new Asn1Exception(SEQUENCE_ERROR);
    }

    @Override
    public abstract boolean equals(Object obj);

    public boolean getTag()
    {
        return true;
    }

    abstract Asn1Value sameDefinition(AsnType type);

    @Override
    public abstract int hashCode();

    @Override
    public abstract String toString();

    /**
     * When the type has an explicit tag, the content is framed by putLong with that tag and
     * contentLength and by a closing reset on the sink. Without one, only the content is written.
     */
    public final void writeDefinite(CryptoSink out)
    {
        if (type.hasExplicitTag())
        {
            out.putLong(type.getExplicitTag(), contentLength);
            encodeContent(out);
            out.reset();
        }
        else
        {
            encodeContent(out);
        }
    }

    abstract void encodeContent(CryptoSink out);

    /**
     * Same framing as writeDefinite, except that the header length passed is -1, so the
     * explicit-tag wrapper has no definite length.
     */
    public final void writeIndefinite(CryptoSink out)
    {
        if (type.hasExplicitTag())
        {
            out.putLong(type.getExplicitTag(), -1L);
            writeIndefiniteContent(out);
            out.reset();
        }
        else
        {
            writeIndefiniteContent(out);
        }
    }

    /**
     * By default, indefinite content is written as the DER content.
     */
    void writeIndefiniteContent(CryptoSink out)
    {
        writeDerContent(out);
    }

    public final void writeDer(CryptoSink out)
    {
        // Values built with tagValue -1 have no known length, so they throw here before anything
        // is written.
        if (!hasExplicitTag())
        {
            throw new Asn1Exception("Cannot DER encode value.");
        }

        if (type.hasExplicitTag())
        {
            out.putLong(type.getExplicitTag(), contentLength);
            writeDerContent(out);
            out.reset();
        }
        else
        {
            writeDerContent(out);
        }
    }

    abstract void writeDerContent(CryptoSink out);
}
