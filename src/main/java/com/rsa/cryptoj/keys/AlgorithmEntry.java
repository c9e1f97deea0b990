package com.rsa.cryptoj.keys;

/**
 * One record of the algorithm registry: the JCA service type, the algorithm name, the creator of
 * its SPI and the alias names. An entry built without aliases holds an empty array.
 */
public final class AlgorithmEntry {
    final String type;
    final String algorithm;
    final SpiCreator factory;
    final String[] aliases;

    AlgorithmEntry(String type, String algorithm, SpiCreator factory) {
        // Each entry built this way gets its own empty aliases array, so getAliases is not null
        // here.
        this(type, algorithm, factory, new String[0]);
    }

    AlgorithmEntry(String type, String algorithm, SpiCreator factory, String[] aliases) {
        this.type = type;
        this.algorithm = algorithm;
        this.factory = factory;
        this.aliases = aliases;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return algorithm;
    }

    SpiCreator getCreator() {
        return factory;
    }

    public String[] getAliases() {
        // Returns the stored array itself, so changes to it show in the entry.
        return aliases;
    }
}
