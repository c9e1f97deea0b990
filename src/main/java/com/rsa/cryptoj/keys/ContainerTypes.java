package com.rsa.cryptoj.keys;

/**
 * Builds the container types named in type definitions: SEQUENCE, SET and CHOICE from their
 * components, SEQUENCE OF and SET OF from their element type.
 */
final class ContainerTypes
{
    private static final String SEQUENCE = "SEQUENCE";
    private static final String SET = "SET";
    private static final String CHOICE = "CHOICE";
    private static final String SEQUENCE_OF = "SEQUENCE OF";
    private static final String SET_OF = "SET OF";

    /**
     * Lists only the containers built from components; the two-word SEQUENCE OF and SET OF are
     * left out.
     */
    static String [] names()
    {
        return new String[] {SEQUENCE, SET, CHOICE};
    }

    /**
     * Gets the container with the given components, or null if the name is not a container.
     */
    static AsnType create(String name, TypedIdentifier [] components)
    {
        // Names must match exactly, case included; "sequence" gives null.
        if (SEQUENCE.equals(name)) return new SequenceType(components);
        if (SET.equals(name)) return new SetType(components);
        if (CHOICE.equals(name)) return new ChoiceType(components);
        return null;
    }

    /**
     * Gets the collection of the given element type, or null if the name is not one.
     */
    static AsnType create(String name, AsnType elementType)
    {
        // A null element type gives null, the same as an unknown name, so callers cannot tell the
        // two apart.
        if (elementType == null) return null;
        if (SEQUENCE_OF.equals(name)) return new SequenceOfType(elementType);
        if (SET_OF.equals(name)) return new SetOfType(elementType);
        return null;
    }
}
