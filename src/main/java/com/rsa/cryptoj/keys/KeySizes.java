/*
 * Maps an algorithm name to a default, maximum and minimum key size, each lookup testing the name
 * against a fixed sequence of names and returning the first match's constant, or 0 when nothing
 * matches. Most tests ignore case; the HMAC test in defaultKeySize and the KDFTLS test in
 * maxKeySize are case-sensitive prefix tests. A null name throws NullPointerException on its first
 * comparison.
 */
package com.rsa.cryptoj.keys;

public final class KeySizes
{
    /**
     * The constants are read by name in the lookups below and several share a value, such as
     * KEY_SIZE_Q and KEY_SIZE_AC at 256, so editing one changes only the names that refer to that
     * constant.
     */
    public static final int KEY_SIZE_A = 2147483640;
    public static final int KEY_SIZE_B = 160;
    public static final int KEY_SIZE_C = 1;
    public static final int KEY_SIZE_D = 1024;
    public static final int KEY_SIZE_E = 128;
    public static final int KEY_SIZE_F = 1;
    public static final int KEY_SIZE_G = 2048;
    public static final int KEY_SIZE_H = 128;
    public static final int KEY_SIZE_I = 0;
    public static final int KEY_SIZE_J = 2040;
    public static final int KEY_SIZE_K = 128;
    public static final int KEY_SIZE_L = 32;
    public static final int KEY_SIZE_M = 0;
    public static final int KEY_SIZE_N = 255;
    public static final int KEY_SIZE_O = 12;
    public static final int KEY_SIZE_P = 16;
    public static final int KEY_SIZE_Q = 256;
    public static final int KEY_SIZE_R = 4096;
    public static final int KEY_SIZE_S = 2048;
    public static final int KEY_SIZE_T = 224;
    public static final int KEY_SIZE_U = 8;
    public static final int KEY_SIZE_V = 4096;
    public static final int KEY_SIZE_W = 160;
    public static final int KEY_SIZE_X = 4096;
    public static final int KEY_SIZE_Y = 128;
    public static final int KEY_SIZE_Z = 112;
    public static final int KEY_SIZE_LOW_A = 128;
    public static final int KEY_SIZE_AA = 32;
    public static final int KEY_SIZE_AB = 12;
    public static final int KEY_SIZE_AC = 256;
    public static final int KEY_SIZE_AD = 9;
    public static final int KEY_SIZE_AE = 12;
    public static final int KEY_SIZE_LOW_B = 256;
    public static final int KEY_SIZE_LOW_C = 128;
    public static final int KEY_SIZE_LOW_D = 256;
    public static final int KEY_SIZE_LOW_E = 512;
    public static final int KEY_SIZE_LOW_F = 256;
    public static final int KEY_SIZE_LOW_G = 64;
    public static final int KEY_SIZE_LOW_H = 192;
    public static final int KEY_SIZE_LOW_I = 192;
    public static final int KEY_SIZE_LOW_J = 120;
    public static final int KEY_SIZE_LOW_K = 256;
    public static final int KEY_SIZE_LOW_L = 4096;
    public static final int KEY_SIZE_LOW_M = 2048;
    public static final int KEY_SIZE_LOW_N = 2048;
    public static final int KEY_SIZE_LOW_O = 160;
    public static final int KEY_SIZE_LOW_P = 224;
    public static final int KEY_SIZE_LOW_Q = 512;
    public static final int KEY_SIZE_LOW_R = 4096;
    public static final int KEY_SIZE_LOW_S = 160;
    public static final int KEY_SIZE_LOW_T = 2048;
    public static final int KEY_SIZE_LOW_U = 64;
    public static final int KEY_SIZE_LOW_V = 571;
    public static final int KEY_SIZE_LOW_W = 0;
    public static final int KEY_SIZE_LOW_X = 4096;
    public static final int KEY_SIZE_LOW_Y = 128;
    public static final int KEY_SIZE_LOW_Z = 8;

    /**
     * For example, aes256 matches AES256 ignoring case and yields KEY_SIZE_Q, 256; DESede and
     * 3DES_EDE share one branch and yield KEY_SIZE_LOW_U, 64.
     */
    public static int defaultKeySize(String algName)
    {
        if(algName.equalsIgnoreCase("RC4"))
            return KeySizes.KEY_SIZE_C;
        if(algName.equalsIgnoreCase("RC2"))
            return KeySizes.KEY_SIZE_F;
        if(algName.equalsIgnoreCase("RC5"))
            return KeySizes.KEY_SIZE_I;
        if(algName.equalsIgnoreCase("AES"))
            return KeySizes.KEY_SIZE_K;
        if(algName.equalsIgnoreCase("AES128"))
            return KeySizes.KEY_SIZE_Y;
        if(algName.equalsIgnoreCase("AES192"))
            return KeySizes.KEY_SIZE_LOW_H;
        if(algName.equalsIgnoreCase("AES256"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("PBKDF2"))
            return KeySizes.KEY_SIZE_U;
        // PBKDF2 and scrypt share a default of KEY_SIZE_U, 8, but their maxima differ: KEY_SIZE_A,
        // 2147483640, against KEY_SIZE_LOW_L, 4096.
        if(algName.equalsIgnoreCase("scrypt"))
            return KeySizes.KEY_SIZE_U;
        if(algName.equalsIgnoreCase("DES"))
            return KeySizes.KEY_SIZE_LOW_U;
        if(algName.equalsIgnoreCase("DESX"))
            return KeySizes.KEY_SIZE_LOW_J;
        if(algName.equalsIgnoreCase("DESede") || algName.equalsIgnoreCase("3DES_EDE"))
            return KeySizes.KEY_SIZE_LOW_U;
        // Any name beginning with upper-case HMAC, such as HMACSHA256, yields KEY_SIZE_M, 0, the
        // same value an unknown name gets, while a lower-case hmacsha256 falls through to the
        // final 0.
        if(algName.startsWith("HMAC"))
            return KeySizes.KEY_SIZE_M;
        if(algName.equalsIgnoreCase("XTS-AES"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("XTS-AES128"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("XTS-AES256"))
            return KeySizes.KEY_SIZE_LOW_Q;
        else
            return 0;
    }

    /**
     * For the same name this can differ from the default: AES yields KEY_SIZE_Q, 256, here but
     * KEY_SIZE_K, 128, as a default.
     */
    public static int maxKeySize(String algName)
    {
        if(algName.equalsIgnoreCase("RC4"))
            return KeySizes.KEY_SIZE_G;
        if(algName.equalsIgnoreCase("RC2"))
            return KeySizes.KEY_SIZE_D;
        if(algName.equalsIgnoreCase("RC5"))
            return KeySizes.KEY_SIZE_J;
        if(algName.equalsIgnoreCase("AES"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("AES128"))
            return KeySizes.KEY_SIZE_Y;
        if(algName.equalsIgnoreCase("AES192"))
            return KeySizes.KEY_SIZE_LOW_H;
        if(algName.equalsIgnoreCase("AES256"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("PBKDF2"))
            return KeySizes.KEY_SIZE_A;
        if(algName.equalsIgnoreCase("scrypt"))
            return KeySizes.KEY_SIZE_LOW_L;
        if(algName.equalsIgnoreCase("DES"))
            return KeySizes.KEY_SIZE_LOW_U;
        if(algName.equalsIgnoreCase("DESX"))
            return KeySizes.KEY_SIZE_LOW_H;
        if(algName.equalsIgnoreCase("DESede") || algName.equalsIgnoreCase("3DES_EDE"))
            return KeySizes.KEY_SIZE_LOW_H;
        // Only the exact name HMAC, in any case, matches here, unlike the prefix test in
        // defaultKeySize, so HMACSHA256 gets 0.
        if(algName.equalsIgnoreCase("HMAC"))
            return KeySizes.KEY_SIZE_V;
        if(algName.equalsIgnoreCase("XTS-AES"))
            return KeySizes.KEY_SIZE_LOW_Q;
        if(algName.equalsIgnoreCase("XTS-AES128"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("XTS-AES256"))
            return KeySizes.KEY_SIZE_LOW_Q;
        // Checked last and case-sensitively: any name starting with KDFTLS yields
        // Integer.MAX_VALUE, 2147483647.
        if(algName.startsWith("KDFTLS"))
            return 0x7fffffff;
        else
            return 0;
    }

    /**
     * For AES this returns KEY_SIZE_LOW_Y, 128, against a maximum of 256; for AES192 minimum and
     * maximum are both KEY_SIZE_LOW_H, 192, and names not listed, including KDFTLS ones, get 0.
     */
    public static int minKeySize(String algName)
    {
        if(algName.equalsIgnoreCase("RC4"))
            return KeySizes.KEY_SIZE_LOW_Y;
        if(algName.equalsIgnoreCase("RC2"))
            return KeySizes.KEY_SIZE_LOW_Y;
        if(algName.equalsIgnoreCase("RC5"))
            return KeySizes.KEY_SIZE_LOW_Y;
        if(algName.equalsIgnoreCase("AES"))
            return KeySizes.KEY_SIZE_LOW_Y;
        if(algName.equalsIgnoreCase("AES128"))
            return KeySizes.KEY_SIZE_LOW_Y;
        if(algName.equalsIgnoreCase("AES192"))
            return KeySizes.KEY_SIZE_LOW_H;
        if(algName.equalsIgnoreCase("AES256"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("PBKDF2"))
            return KeySizes.KEY_SIZE_W;
        if(algName.equalsIgnoreCase("scrypt"))
            return KeySizes.KEY_SIZE_W;
        if(algName.equalsIgnoreCase("DES"))
            return KeySizes.KEY_SIZE_LOW_U;
        if(algName.equalsIgnoreCase("DESX"))
            return KeySizes.KEY_SIZE_LOW_H;
        if(algName.equalsIgnoreCase("DESede") || algName.equalsIgnoreCase("3DES_EDE"))
            return KeySizes.KEY_SIZE_LOW_H;
        if(algName.equalsIgnoreCase("HMAC"))
            return KeySizes.KEY_SIZE_Y;
        if(algName.equalsIgnoreCase("XTS-AES"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("XTS-AES128"))
            return KeySizes.KEY_SIZE_Q;
        if(algName.equalsIgnoreCase("XTS-AES256"))
            return KeySizes.KEY_SIZE_LOW_Q;
        else
            return 0;
    }
}
