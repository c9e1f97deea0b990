package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of named type definitions, looked up by their type reference.
 */
public final class TypeRegistry
{
    /**
     * Shared registry that loads the standard type definitions on first use.
     */
    public final static TypeRegistry INSTANCE = new TypeRegistry(true);

    /**
     * Name of the resource holding the standard type definitions.
     */
    private static String providerName;

    /**
     * Class used to load the standard type definitions.
     */
    private static Class providerClass;

    /**
     * Whether this registry loads the standard definitions automatically.
     */
    private final boolean autoInit;

    /**
     * Map of types by their type reference.
     */
    private final Map types = new HashMap();

    /**
     * False until definitions have been loaded into this registry.
     */
    private volatile boolean initialized = false;

    /**
     * Creates an empty registry that does not load the standard definitions.
     */
    public TypeRegistry()
    {
        // The no-argument constructor never loads the standard definitions, so a registry made
        // this way holds only what is later passed to load or register.
        this(false);
    }

    /**
     * Creates a registry.
     *
     * @param autoInit  whether to load the standard definitions on first use.
     */
    private TypeRegistry(boolean autoInit)
    {
        this.autoInit = autoInit;
    }

    /**
     * Loads the standard type definitions once if this registry loads them
     * automatically.
     */
    private void ensureInitialized()
    {
        // The initialized flag is checked here under the lock and checked again inside loadOnce,
        // so concurrent first callers parse the standard definitions only once and wait for it.
        if (autoInit)
            synchronized (this)
            {
                if (! initialized)
                    loadOnce(ByteUtil.loadDefinitions(providerName, providerClass), false);
            }
    }

    /**
     * Sets where the standard type definitions are loaded from.
     *
     * @param fileName       the name of the type definitions resource.
     * @param selectedClass  the class used to load the definitions.
     */
    public static void setProvider(String fileName, Class selectedClass)
    {
        // The provider must be set before the shared instance is first used, because the standard
        // definitions are read from it on that first use.
        providerName = fileName;
        providerClass = selectedClass;
    }

    /**
     * Parses type definitions into this registry.
     *
     * @param types      the type definition text
     * @param overwrite  whether to parse even if definitions were already loaded
     */
    private synchronized void loadOnce(StringBuffer types, boolean overwrite)
    {
        // When overwrite is true the text is parsed even after earlier loads; the new types are
        // added to those already registered, and any name already taken makes register throw.
        if (! initialized || overwrite)
        {
            // The flag is set before parsing because the parser registers types through register,
            // which calls ensureInitialized; setting it first stops that call from loading the
            // standard definitions a second time.
            initialized = true;
            TypeParser.parse(this, types);
        }
    }

    /**
     * Adds an Asn1Type instance to the registry.
     *
     * @param type  the Asn1Type instance. Note it must have a type reference.
     */
    public void register(AsnType type)
    {
        // The standard definitions are loaded before the duplicate check, so a caller's type
        // cannot take the name of a standard type without failing.
        ensureInitialized();
        if (type == null)
            throw new IllegalArgumentException("type parameter is null.");
        if (type.getTypeName() == null)
            throw new Asn1Exception(
                "The type parameter is not a referenced type so it cannot be registered.");
        String typeReference = type.getTypeName();
        // A type reference can be registered only once; a second register with the same name
        // throws rather than replacing the first type.
        if (types.containsKey(typeReference))
            throw new Asn1Exception(
                MessageUtils.concat("The type parameter has a type reference that is already "
                + "registered: ", typeReference));
        types.put(typeReference, type);
    }

    /**
     * Loads a list of extra type definitions.
     *
     * @param definitions  the type definitions.
     */
    public void load(StringBuffer definitions)
    {
        ensureInitialized();
        loadOnce(definitions, true);
    }

    /**
     * Gets whether or not an Asn1Type with the same type reference is already
     * registered.
     *
     * @param referencedType  the type reference.
     *
     * @return whether registered.
     */
    public boolean isRegistered(String referencedType)
    {
        // Without this, a name that only the standard definitions provide would be reported as
        // unregistered.
        ensureInitialized();
        if (referencedType == null)
            throw new IllegalArgumentException("typeReference parameter is null.");
        return types.containsKey(referencedType);
    }

    /**
     * Gets the type with the specified reference.
     *
     * @param referencedType  the type reference.
     *
     * @return the referenced type.
     *
     * @throws Asn1Exception if the referenced type is not registered.
     */
    public AsnType lookup(String referencedType)
    {
        // Loading first means a lookup on the shared instance also finds the standard types.
        ensureInitialized();
        if (referencedType == null)
            throw new IllegalArgumentException("typeReference parameter is null.");
        AsnType referenced = (AsnType)types.get(referencedType);
        if (referenced == null)
            throw new Asn1Exception(MessageUtils.concat("Type not registered: ", referencedType));
        return referenced;
    }

    /**
     * Converts this registry of types to a multi-line text value.
     *
     * @return the multiline text.
     */
    @Override
    public String toString()
    {
        String output = "";
        // The order of the lines follows the HashMap's iteration order, not the order in which the
        // types were registered.
        for (Iterator i = types.values().iterator(); i.hasNext();)
        {
            AsnType child = (AsnType)i.next();
            output = MessageUtils.builder(output).append(child.getTypeName()).append(" ::= ").append(
                child.toString()).append('\n').toString();
        }
        return output;
    }
}
