/*
 * Defines integer codes for device-ID keys and gives out their order, 1 through 4, as a fresh
 * clone so callers cannot alter the shared array.
 */
package com.rsa.securidlib.android.device;

public final class DeviceIdKey {
    public static final int macKey = 4;
    private static final int[] keyOrder = {1, 2, 3, 4};
    public static final int primaryKey = 1;
    public static final int secondaryKey = 2;
    public static final int tertiaryKey = 3;

    public static int[] getKeyOrder() {
        return (int[]) keyOrder.clone();
    }

    protected DeviceIdKey() {
    }
}
