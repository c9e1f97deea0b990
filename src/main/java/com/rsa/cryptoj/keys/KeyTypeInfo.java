package com.rsa.cryptoj.keys;

/**
 * A key type value together with a flag.
 */
public class KeyTypeInfo {
    /**
     * Key type ID values; 0x104 to 0x10b are consecutive and 0x162 stands alone.
     */
    public static final int ID_ONE = 0x1;

    public static final int ID_260 = 0x104;

    public static final int ID_261 = 0x105;

    public static final int ID_262 = 0x106;

    public static final int ID_263 = 0x107;

    public static final int ID_264 = 0x108;

    public static final int ID_265 = 0x109;

    public static final int ID_266 = 0x10a;

    public static final int ID_267 = 0x10b;

    public static final int ID_354 = 0x162;

    /**
     * Both fields are final, so an instance cannot change after construction.
     */
    private final int value;

    private final boolean flag;

    /**
     * Instantiates new Key Type Information.
     *
     * @param value
     *        the key type value.
     * @param bool
     *        the flag.
     */
    public KeyTypeInfo(int value, boolean bool) {
        this.value = value;
        this.flag = bool;
    }

    /**
     * Getter for Key Type ID Information.
     *
     * @return The int value of value.
     */
    public int getValue() {
        return value;
    }

    /**
     * Getter for the flag.
     *
     * @return The bool flag.
     */
    public boolean isFlag() {
        return flag;
    }
}
