package com.rsa.securidlib.sdtid;

/**
 * One leaf value of a token file: the dotted path of its parent elements, its
 * element name and its text.
 */
public final class ConfigEntry {
    /**
     * Fields are read directly; digest and updateSignature join them into one line of the form
     * prefix.name=value.
     */
    public final String prefix;
    public final String name;
    public final String value;

    public ConfigEntry(String prefix, String name, String value) {
        this.prefix = prefix;
        this.name = name;
        this.value = value;
    }
}
