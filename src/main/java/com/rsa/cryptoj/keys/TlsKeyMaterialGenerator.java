/*
 * Derives session keys (MAC secrets, cipher keys and IVs) from a master secret as a JCE
 * KeyGeneratorSpi. engineInit reads a JVM-specific parameter spec through reflection in
 * loadParameters, stores its values as an ld in keyMaterial, and packs the major and minor version
 * into protocolVersion. engineGenerateKey then expands the master secret with TlsPrf or an
 * MD5/SHA-1 construction, slices the result into key and IV objects, and wraps them reflectively
 * in the JVM's TlsKeyMaterialSpec. A successful engineInit with a parameter spec must come before
 * engineGenerateKey, which otherwise throws IllegalStateException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.MessageDigest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class TlsKeyMaterialGenerator extends KeyGeneratorSpi
{
    /**
     * Shared message for every initialization problem: the size-only and random-only init
     * overloads, a spec class that cannot be loaded or does not match, reflective failures while
     * reading the spec, and generating before init.
     */
    private static final String NOT_INITIALIZED_MSG = "TlsKeyMaterialGenerator must be initialized using a TlsKeyMaterialParameterSpec.";
    /**
     * Reported when the spec's master secret is null or does not report RAW format, because its
     * encoded bytes feed the key derivation directly.
     */
    private static final String KEY_FORMAT_MSG = "Key format must be RAW.";

    /**
     * Algorithm name attached to both the client and server MAC SecretKeySpec objects.
     */
    private static final String MAC_ALGORITHM = "Mac";

    /**
     * Names the JVM-internal class whose constructors newSpecFromKeys and newSpecFromKeysAndIvs
     * call. The IBM package is chosen only on an IBM JVM and every other JVM gets the sun name,
     * unlike loadParameters, which falls back to ld.
     */
    private static final String SPEC_CLASS_NAME =
        ByteUtil.isIbmJvm() ?
        "ibm.security.internal.spec.TlsKeyMaterialSpec" :
        "sun.security.internal.spec.TlsKeyMaterialSpec";

    /**
     * Labels passed to TlsPrf.computePrf: IV_LABEL for exportable IVs, KEY_EXPANSION_LABEL for the
     * main key block, and the two write-key labels for expanding exportable client and server
     * keys.
     */
    private static final byte[] IV_LABEL = "IV block".getBytes();
    private static final byte[] KEY_EXPANSION_LABEL = "key expansion".getBytes();
    private static final byte[] CLIENT_WRITE_KEY_LABEL = "client write key".getBytes();
    private static final byte[] SERVER_WRITE_KEY_LABEL = "server write key".getBytes();

    /**
     * Parameters captured by the last successful loadParameters or setKeyMaterial call;
     * engineGenerateKey reads every length, both randoms and the master secret from here.
     */
    private ld keyMaterial;
    /**
     * Set by engineInit as (major << 8) | minor, so 3 and 1 give 769. Values of 769 and above take
     * the TlsPrf path in engineGenerateKey, lower values the MD5/SHA-1 path.
     */
    private int protocolVersion;

    /**
     * Guards engineGenerateKey; the shown code never resets it to false.
     */
    private boolean initialized;

    /**
     * Provider context and provider list handed to ModuleSelector for the MD5 and SHA-1 digests
     * and to TlsPrf for every PRF call.
     */
    private final SecurityContext provider;
    private final List providers;

    public TlsKeyMaterialGenerator(SecurityContext provider, List providers)
    {
        // Stores only the provider lookup state; the generator stays uninitialized until
        // engineInit receives a parameter spec.
        this.provider = provider;
        this.providers = providers;
    }

    /**
     * Create a SecretKey object using the JVM's internal
     * TlsKeyMaterialSpec class.  Given the client and server MAC keys.
     *
     * @param clientMacKey the client's MAC key
     * @param serverMacKey the server's MAC key
     *
     * @return The new SecretKey object.
     */
    private SecretKey newSpecFromKeys(SecretKeySpec clientMacKey,
                                      SecretKeySpec serverMacKey)
    {
        final Class specClass;

        try
        {
            // A class lookup failure surfaces as an Error that carries only the original message.
            specClass = Class.forName(SPEC_CLASS_NAME);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new Error(cnfe.getMessage());
        }

        // PrivilegedAction.run cannot throw checked exceptions, so each reflective failure is
        // returned as an Error value and rethrown after doPrivileged returns; on success the value
        // is the new spec instance.
        Object result = AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    Class[] paramTypes = new Class[] {
                        SecretKey.class,
                        SecretKey.class
                    };

                    final Constructor constructor;

                    try
                    {
                        // Looks up the public constructor taking two SecretKey arguments, used
                        // when there is no cipher key and only the MAC keys exist.
                        constructor = specClass.getConstructor(paramTypes);
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        return new Error(nsme.getMessage());
                    }

                    Object[] args = new Object[] {
                        clientMacKey,
                        serverMacKey
                    };

                    try
                    {
                        // The array supplies the constructor's arguments in order, client MAC key
                        // first.
                        return constructor.newInstance(args);
                    }
                    catch (InstantiationException ie)
                    {
                        return new Error(ie.getMessage());
                    }
                    catch (IllegalAccessException iae)
                    {
                        return new Error(iae.getMessage());
                    }
                    catch (InvocationTargetException ite)
                    {
                        return new Error(ite.getMessage());
                    }
                }
            });

        // An Error instance means run failed; anything else is the constructed key object, cast to
        // SecretKey.
        if (result instanceof Error)
        {
            throw (Error) result;
        }
        else
        {
            return (SecretKey) result;
        }
    }

    /**
     * Create a SecretKey object using the JVM's internal
     * TlsKeyMaterialSpec class.  Given the client and server MAC keys
     * and write keys plus IV parameters.
     *
     * @param clientMacKey the client's MAC key
     * @param serverMacKey the server's MAC key
     * @param clientKey the client's cipher key
     * @param clientIv the client's cipher IV
     * @param serverKey the server's cipher key
     * @param serverIv the server's cipher IV
     *
     * @return The new SecretKey object.
     */
    private SecretKey newSpecFromKeysAndIvs(SecretKeySpec clientMacKey,
                                            SecretKeySpec serverMacKey,
                                            SecretKeySpec clientKey,
                                            IvParameterSpec clientIv,
                                            SecretKeySpec serverKey,
                                            IvParameterSpec serverIv)
    {
        final Class specClass;

        try
        {
            // Same class lookup and Error handling as newSpecFromKeys; only the constructor
            // signature and the arguments differ.
            specClass = Class.forName(SPEC_CLASS_NAME);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new Error(cnfe.getMessage());
        }

        Object result = AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {
                    // This order must match the six-argument constructor exactly. The MAC keys
                    // arrive as null when macKeyLen is zero, and the IVs as null when ivLen is
                    // zero.
                    Class[] paramTypes = new Class[] {
                        SecretKey.class,
                        SecretKey.class,
                        SecretKey.class,
                        IvParameterSpec.class,
                        SecretKey.class,
                        IvParameterSpec.class
                    };

                    final Constructor constructor;

                    try
                    {
                        constructor = specClass.getConstructor(paramTypes);
                    }
                    catch (NoSuchMethodException nsme)
                    {
                        return new Error(nsme.getMessage());
                    }

                    Object[] args = new Object[] {
                        clientMacKey,
                        serverMacKey,
                        clientKey,
                        clientIv,
                        serverKey,
                        serverIv
                    };

                    try
                    {
                        return constructor.newInstance(args);
                    }
                    catch (InstantiationException ie)
                    {
                        return new Error(ie.getMessage());
                    }
                    catch (IllegalAccessException iae)
                    {
                        return new Error(iae.getMessage());
                    }
                    catch (InvocationTargetException ite)
                    {
                        return new Error(ite.getMessage());
                    }
                }
            });

        if (result instanceof Error)
        {
            throw (Error) result;
        }
        else
        {
            return (SecretKey) result;
        }
    }

    /**
     * Checks that spec is an instance of the JVM's TlsKeyMaterialParameterSpec class (or of ld on
     * other JVMs), then copies its values into a new ld through setKeyMaterial. A null or non-RAW
     * master secret reports KEY_FORMAT_MSG. Every other failure, including a required getter that
     * is absent, becomes InvalidAlgorithmParameterException with NOT_INITIALIZED_MSG.
     */
    private void loadParameters(AlgorithmParameterSpec spec)
        throws InvalidAlgorithmParameterException
    {
        final Class specClass;

        try
        {
            String className;

            // The class name follows the JVM vendor check; a name that cannot be loaded is
            // reported as an initialization error, not as a missing class.
            if (ByteUtil.isSunJvm())
            {
                className = "sun.security.internal.spec." +
                            "TlsKeyMaterialParameterSpec";
            }
            else if (ByteUtil.isIbmJvm())
            {
                className = "ibm.security.internal.spec." +
                            "TlsKeyMaterialParameterSpec";
            }
            else
            {
                className = "com.rsa.cryptoj.keys.ld";
            }

            specClass = Class.forName(className);
        }
        catch (ClassNotFoundException cnfe)
        {
            throw new InvalidAlgorithmParameterException(NOT_INITIALIZED_MSG);
        }

        // A null spec also fails here, since isInstance returns false for null.
        if (!specClass.isInstance(spec))
        {
            throw new InvalidAlgorithmParameterException(NOT_INITIALIZED_MSG);
        }

        // run returns null on success or the exception to throw, which is rethrown after the
        // privileged block ends.
        Object result = AccessController.doPrivileged(new PrivilegedAction()
            {
                public Object run()
                {

                    int i, len;

                    try
                    {
                        // getDeclaredMethods lists only methods declared on specClass itself. Each
                        // lookup takes the first method with a matching name, whatever its
                        // parameters. An absent required getter leaves method null, and the
                        // NullPointerException from invoke is caught below.
                        Method[] methods = specClass.getDeclaredMethods();
                        Method method = null;

                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getMasterSecret"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        // A null argument array calls the getter with no arguments.
                        SecretKey masterSecret =
                            (SecretKey) method.invoke(spec, null);

                        // This is the first value read, so a missing or non-RAW secret gets the
                        // more specific KEY_FORMAT_MSG before any other getter runs.
                        if (masterSecret == null ||
                            !"RAW".equals(masterSecret.getFormat()))
                        {
                            return new InvalidAlgorithmParameterException(KEY_FORMAT_MSG);
                        }

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getMajorVersion"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        // The getter's int result comes back boxed as Integer and is unboxed here.
                        int majorVersion =
                            ((Integer) method.invoke(spec, null)).intValue();

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getMinorVersion"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        int minorVersion =
                            ((Integer) method.invoke(spec, null)).intValue();

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getClientRandom"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        byte[] clientRandom = (byte[]) method.invoke(spec, null);

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getServerRandom"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        byte[] serverRandom = (byte[]) method.invoke(spec, null);

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getCipherAlgorithm"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        String cipherAlgorithm = (String) method.invoke(spec, null);

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getCipherKeyLength"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        int cipherKeyLength = ((Integer) method.invoke(spec, null)).intValue();

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getExpandedCipherKeyLength"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        int expandedCipherKeyLength = ((Integer) method.invoke(spec, null)).intValue();

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getIvLength"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        int ivLength = ((Integer) method.invoke(spec, null)).intValue();

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getMacKeyLength"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        int macKeyLength = ((Integer) method.invoke(spec, null)).intValue();

                        // The PRF settings are optional. With no getPRFHashAlg, all three become
                        // null or zero; otherwise the hash length and the block size each default
                        // to zero when their own getter is missing.
                        int prfHashLength;
                        int prfBlockSize;
                        String prfHashAlg;

                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getPRFHashAlg"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        if (method != null)
                        {
                            prfHashAlg = (String) method.invoke(spec, null);

                            method = null;
                            for (i=0, len=methods.length; i<len; i++)
                            {
                                if (methods[i].getName().equals("getPRFHashLength"))
                                {
                                    method = methods[i];
                                    break;
                                }
                            }

                            if (method != null)
                            {
                                prfHashLength =
                                    ((Integer) method.invoke(spec, null)).intValue();
                            }
                            else
                            {
                                prfHashLength = 0;
                            }

                            method = null;
                            for (i=0, len=methods.length; i<len; i++)
                            {
                                if (methods[i].getName().equals("getPRFBlockSize"))
                                {
                                    method = methods[i];
                                    break;
                                }
                            }

                            if (method != null)
                            {
                                prfBlockSize = ((Integer) method.invoke(spec, null)).intValue();
                            }
                            else
                            {
                                prfBlockSize = 0;
                            }
                        }
                        else
                        {
                            prfHashAlg = null;
                            prfHashLength = 0;
                            prfBlockSize = 0;
                        }

                        String cipherName;

                        // cipherName is optional as well and stays null when the spec declares no
                        // getCipherName.
                        method = null;
                        for (i=0, len=methods.length; i<len; i++)
                        {
                            if (methods[i].getName().equals("getCipherName"))
                            {
                                method = methods[i];
                                break;
                            }
                        }

                        if (method != null)
                        {
                            cipherName = (String) method.invoke(spec, null);
                        }
                        else
                        {
                            cipherName = null;
                        }

                        // The arguments follow the fourteen-parameter ld constructor, where
                        // cipherName comes before the PRF values. The int lengths are positional
                        // and share a type, so their order must match ld exactly.
                        setKeyMaterial(
                            new ld(
                                masterSecret,
                                majorVersion,
                                minorVersion,
                                clientRandom,
                                serverRandom,
                                cipherAlgorithm,
                                cipherKeyLength,
                                expandedCipherKeyLength,
                                ivLength,
                                macKeyLength,
                                cipherName,
                                prfHashAlg,
                                prfHashLength,
                                prfBlockSize));
                        return null;
                    }
                    catch (IllegalAccessException iae)
                    {
                        return new InvalidAlgorithmParameterException(NOT_INITIALIZED_MSG);
                    }
                    catch (InvocationTargetException ite)
                    {
                        return new InvalidAlgorithmParameterException(NOT_INITIALIZED_MSG);
                    }
                    catch (NullPointerException npe)
                    {
                        // Covers the null Method left by an absent required getter, as well as a
                        // getter returning a null Integer that is then unboxed.
                        return new InvalidAlgorithmParameterException(NOT_INITIALIZED_MSG);
                    }
                }
            });

        // A non-null result is always the InvalidAlgorithmParameterException built inside run.
        if (result != null)
        {
            throw (InvalidAlgorithmParameterException) result;
        }
    }

    void setKeyMaterial(ld keyMaterial)
    {
        // Replaces keyMaterial only; protocolVersion and initialized are left as they are, since
        // engineInit derives them after loadParameters.
        this.keyMaterial = keyMaterial;
    }

    // Implement method from KeyGeneratorSpi
    protected SecretKey engineGenerateKey()
    {
        // Without a successful engineInit, keyMaterial may be unset and protocolVersion is
        // meaningless.
        if (!initialized)
        {
            throw new IllegalStateException(NOT_INITIALIZED_MSG);
        }

        // Retrieve the state for key material calculation
        byte[] masterSecret = keyMaterial.getMasterSecret().getEncoded();
        // ld returns fresh copies of both random arrays, so these locals are private to this call.
        byte[] clientRandom = keyMaterial.getClientRandom();
        byte[] serverRandom = keyMaterial.getServerRandom();

        int macKeyLen = keyMaterial.getMacKeyLength();
        int expandedCipherKeyLen = keyMaterial.getExpandedCipherKeyLength();
        // A non-zero expanded length marks an exportable cipher: its short raw key bytes are
        // stretched to expandedCipherKeyLen bytes further down.
        boolean exportable = (0 != expandedCipherKeyLen);
        int cipherKeyLen = keyMaterial.getCipherKeyLength();

        int blobLen;

        // IV length; exportable ciphers derive their IVs separately.
        int ivLen = keyMaterial.getIvLength();

        // Calculate the lengths
        blobLen = macKeyLen + cipherKeyLen + (exportable ? 0 : ivLen);
        // Doubled for the client and server sets. With MAC 20, key 16 and IV 16 on a
        // non-exportable cipher this gives (20+16+16)*2 = 104 bytes; an exportable cipher with MAC
        // 16, key 5 and IV 8 gives (16+5)*2 = 42, leaving the IV out.
        blobLen <<= 1; // 2 keysets

        // This is where we get the key material.
        byte[] keys;  // contains the actual key material

        // TLS 1.0 (0x0301) and later
        if (protocolVersion >= 769)
        {
            // The key block seed is the server random followed by the client random; the export
            // expansions below use the opposite order.
            byte[] seed = TlsPrf.concatBytes(serverRandom, clientRandom);
            // The byte length is multiplied by eight for computePrf, the same units as keyBits in
            // the export IV step.
            keys = TlsPrf.computePrf(blobLen<<3, masterSecret,
                                     KEY_EXPANSION_LABEL, seed,
                                     protocolVersion,
                                     keyMaterial.getPRFHashAlg(),
                                     provider,
                                     providers);
        }
        else
        {
            MessageDigest md5 =
                ModuleSelector.getMessageDigest("MD5", provider, providers);
            MessageDigest sha1 =
                ModuleSelector.getMessageDigest("SHA1", provider, providers);

            keys = new byte[blobLen];
            byte[] tmp = new byte[20];  // SHA1 digest length

            // Builds the block 16 bytes at a time: block i is MD5(master || SHA-1(pad i || master
            // || server random || client random)), with blobLen counting down the bytes still
            // needed. For 104 bytes the loop runs seven times: blocks 0 to 5 land at offsets 0 to
            // 80, and block 6 copies only 8 bytes to offset 96. TlsPrf.ssl3Pads is indexed by
            // block number and needs an entry for every block.
            for (int i = 0; blobLen > 0; blobLen -= 16, ++i)
            {
                sha1.update(TlsPrf.ssl3Pads[i], 0, TlsPrf.ssl3Pads[i].length);
                sha1.update(masterSecret, 0, masterSecret.length);
                sha1.update(serverRandom, 0, serverRandom.length);
                sha1.update(clientRandom, 0, clientRandom.length);
                sha1.digest(tmp, 0);

                md5.update(masterSecret, 0, masterSecret.length);
                md5.update(tmp, 0, tmp.length);

                if (blobLen >= 16)
                {
                    md5.digest(keys, i << 4);
                }
                else
                {
                    // The final partial block is digested into tmp and only the remaining blobLen
                    // bytes are copied, so nothing is written past the end of keys.
                    md5.digest(tmp, 0);
                    System.arraycopy(tmp, 0, keys, i << 4, blobLen);
                }
            }
        }

        // Now that we have the keys and IV, convert them to keys of
        // the correct types.

        // Current position in key buffer
        int ptr = 0;

        // The key block is read in a fixed order: client MAC, server MAC, client key, server key,
        // then client and server IVs for non-exportable ciphers. ptr advances by exactly the
        // lengths that were summed into blobLen.
        SecretKeySpec clientMacKey = null, serverMacKey = null,
                      clientKey = null, serverKey = null;
        IvParameterSpec clientIv = null, serverIv = null;

        // MAC secrets
        if (0 != macKeyLen)
        {
            // One buffer serves both MAC keys because SecretKeySpec copies the bytes it is given.
            byte[] keyData = new byte[macKeyLen];

            System.arraycopy(keys, ptr, keyData, 0, keyData.length);
            ptr += keyData.length;
            clientMacKey = new SecretKeySpec(keyData, MAC_ALGORITHM);

            System.arraycopy(keys, ptr, keyData, 0, keyData.length);
            ptr += keyData.length;
            serverMacKey = new SecretKeySpec(keyData, MAC_ALGORITHM);
        }

        // If the cipher key length is zero, we're done.  Create a
        // SecretKey from the keysets that we've stored so far.

        if (cipherKeyLen == 0)
        {
            // With no cipher key, only the MAC keys are returned through the two-argument
            // constructor; both are null if macKeyLen is also zero.
            return newSpecFromKeys(clientMacKey, serverMacKey);
        }
        else
        {
            // The cipher key length is non-zero.  Create a SecretKeySpec
            // object from the keys.
            String cipherAlg = keyMaterial.getCipherAlgorithm();

            // Get the first key block into place
            byte[] temp = new byte[cipherKeyLen];
            // For exportable ciphers these are the short raw key bytes that feed the expansions
            // below, not the final keys.
            System.arraycopy(keys, ptr, temp, 0, temp.length);
            ptr += temp.length;
            byte[] clientKeyData = temp;

            // Then get the second one
            temp = new byte[cipherKeyLen];
            System.arraycopy(keys, ptr, temp, 0, temp.length);
            ptr += temp.length;
            byte[] serverKeyData = temp;

            // See if exportable ciphers are in play here.
            if (!exportable)
            {
                // Create the key specs
                clientKey = new SecretKeySpec(clientKeyData, cipherAlg);
                serverKey = new SecretKeySpec(serverKeyData, cipherAlg);

                // If needed, create the IV specs
                if (0 != ivLen)
                {
                    // The IVs follow both cipher keys in the key block and use up the 2*ivLen
                    // bytes that blobLen counted for them.
                    temp = new byte[ivLen];
                    System.arraycopy(keys, ptr, temp, 0, temp.length);
                    ptr += temp.length;
                    clientIv = new IvParameterSpec(temp);

                    temp = new byte[ivLen];
                    System.arraycopy(keys, ptr, temp, 0, temp.length);
                    ptr += temp.length;
                    serverIv = new IvParameterSpec(temp);
                }
            }
            else
            {
                // Need to expand keys.
                if (protocolVersion >= 769)
                {
                    // The export expansion seed is the client random followed by the server
                    // random, the reverse of the key block seed.
                    byte[] seed = TlsPrf.concatBytes(clientRandom, serverRandom);

                    // Client keys first
                    byte[] exportKey =
                        TlsPrf.computePrf(expandedCipherKeyLen<<3,
                                          clientKeyData, CLIENT_WRITE_KEY_LABEL,
                                          seed, protocolVersion,
                                          keyMaterial.getPRFHashAlg(),
                                          provider,
                                          providers);
                    clientKey = new SecretKeySpec(exportKey, cipherAlg);

                    // Now server keys
                    exportKey =
                        TlsPrf.computePrf(expandedCipherKeyLen<<3,
                                          serverKeyData, SERVER_WRITE_KEY_LABEL,
                                          seed, protocolVersion,
                                          keyMaterial.getPRFHashAlg(),
                                          provider,
                                          providers);
                    serverKey = new SecretKeySpec(exportKey, cipherAlg);

                    // If needed, create the export IV specs
                    if (0 != ivLen)
                    {
                        // Want two blocks because we need two IV generations.
                        int keyBits = ivLen << 4;

                        // The IV PRF uses an empty secret, so exportable IVs depend only on the
                        // label and the randoms. With ivLen 8, keyBits is 128, giving 16 bytes:
                        // the client IV takes bytes 0 to 7 and the server IV bytes 8 to 15.
                        byte[] ivDigest =
                            TlsPrf.computePrf(keyBits, new byte[0], IV_LABEL,
                                              seed, protocolVersion,
                                              keyMaterial.getPRFHashAlg(),
                                              provider,
                                              providers);

                        // Get the first key block into place
                        byte[] ivBytes = new byte[ivLen];
                        System.arraycopy(ivDigest, 0, ivBytes, 0, ivLen);
                        clientIv = new IvParameterSpec(ivBytes);

                        // Then get the second one
                        ivBytes = new byte[ivLen];
                        System.arraycopy(ivDigest, ivLen, ivBytes, 0, ivLen);
                        serverIv = new IvParameterSpec(ivBytes);
                    }
                }
                else
                {
                    // This branch derives each exportable key as the first expandedCipherKeyLen
                    // bytes of MD5(raw key || own random || other random). expandedCipherKeyLen
                    // must not exceed the 16-byte digest, or the arraycopy throws
                    // IndexOutOfBoundsException.
                    MessageDigest md5 =
                        ModuleSelector.getMessageDigest("MD5", provider, providers);

                    // Client keys
                    byte[] exportKey = new byte[expandedCipherKeyLen];
                    md5.update(clientKeyData, 0, clientKeyData.length);
                    md5.update(clientRandom, 0, clientRandom.length);
                    md5.update(serverRandom, 0, serverRandom.length);

                    // A single 16-byte buffer holds every MD5 output in this branch; each result
                    // is copied out before the next digest overwrites it.
                    byte[] digest = new byte[16];
                    md5.digest(digest, 0);

                    System.arraycopy(digest, 0, exportKey, 0, exportKey.length);
                    clientKey = new SecretKeySpec(exportKey, cipherAlg);

                    // Server keys
                    md5.update(serverKeyData, 0, serverKeyData.length);
                    md5.update(serverRandom, 0, serverRandom.length);
                    md5.update(clientRandom, 0, clientRandom.length);
                    md5.digest(digest, 0);

                    // exportKey is reused for the server key; the client SecretKeySpec already
                    // holds its own copy of the bytes.
                    System.arraycopy(digest, 0, exportKey, 0, exportKey.length);
                    serverKey = new SecretKeySpec(exportKey, cipherAlg);

                    // If needed, create the IV specs
                    if (0 != ivLen)
                    {
                        // Client IV
                        byte[] ivBytes = new byte[ivLen];
                        // The exportable IVs here are MD5(client || server) and MD5(server ||
                        // client), each cut to ivLen bytes, so ivLen must be at most 16.
                        md5.update(clientRandom, 0, clientRandom.length);
                        md5.update(serverRandom, 0, serverRandom.length);
                        md5.digest(digest, 0);
                        System.arraycopy(digest, 0, ivBytes, 0, ivLen);
                        clientIv = new IvParameterSpec(ivBytes);

                        // Server IV
                        ivBytes = new byte[ivLen];
                        md5.update(serverRandom, 0, serverRandom.length);
                        md5.update(clientRandom, 0, clientRandom.length);
                        md5.digest(digest, 0);
                        System.arraycopy(digest, 0, ivBytes, 0, ivLen);
                        serverIv = new IvParameterSpec(ivBytes);
                    }
                }
            }
        }

        // We have all the keyset information that we need.
        return newSpecFromKeysAndIvs(clientMacKey, serverMacKey,
                                     clientKey, clientIv,
                                     serverKey, serverIv);
    }

    // Implement method from KeyGeneratorSpi
    protected void engineInit(int keySize, SecureRandom random)
    {
        // Both size-only and random-only initialization are rejected, because the key layout comes
        // entirely from the parameter spec.
        throw new InvalidParameterException(NOT_INITIALIZED_MSG);
    }

    // Implement method from KeyGeneratorSpi
    protected void engineInit(SecureRandom random)
    {
        throw new InvalidParameterException(NOT_INITIALIZED_MSG);
    }

    // Implement method from KeyGeneratorSpi
    protected void engineInit(AlgorithmParameterSpec params, SecureRandom random)
        throws InvalidAlgorithmParameterException
    {
        // A ClearSignatureParams spec is accepted with no effect: keyMaterial, protocolVersion and
        // initialized all keep their previous values.
        if (params instanceof ClearSignatureParams)
        {
            return;
        }

        loadParameters(params);

        // Packs the version into one int for the threshold checks in engineGenerateKey. For
        // example, major 3 and minor 0 give 768, which is below 769, so the MD5/SHA-1 path is
        // used.
        protocolVersion =
            (keyMaterial.getMajorVersion() << 8) |
            keyMaterial.getMinorVersion();
        // Set last, so a failure in loadParameters leaves the previous keyMaterial,
        // protocolVersion and flag unchanged.
        initialized = true;
    }
}
