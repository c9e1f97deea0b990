/*
 * Chooses a crypto module for an algorithm by walking a list of Device values in priority order,
 * asking CryptoModuleFactory for each device's module and returning the first object that module
 * can create. Most getters skip a device whose module throws NoSuchAlgorithmException or
 * ModuleException and throw SecurityException once the list is exhausted; four others use only the
 * first device. Several getters also report the chosen module through the first slot of a
 * caller-supplied array, so the caller learns which module produced the object.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.AlgParamGenerator;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.KDF;
import com.rsa.crypto.KeyAgreement;
import com.rsa.crypto.MAC;
import com.rsa.crypto.MessageDigest;
import com.rsa.crypto.ModuleOperations;
import com.rsa.crypto.NoSuchAlgorithmException;
import com.rsa.crypto.PasswordKey;
import com.rsa.crypto.SecretKey;
import com.rsa.crypto.SecureRandom;
import com.rsa.crypto.Signature;
import com.rsa.crypto.SymmCipher;

import support.text.format.util.MessageUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public final class ModuleSelector
{
    private static final String UNSUPPORTED_ALGORITHM_MESSAGE = "Algorithm not supported on any devices: ";

    private ModuleSelector()
    {
    }

    /**
     * Only the first device is consulted: its module's result is returned straight away and any
     * exception from it propagates, so later devices are never tried. An empty list gives a
     * SecurityException whose message carries no algorithm name.
     */
    public static AlgInputParams firstParams(SecurityContext sc, List devicePriorityList)
    {
        for(Iterator iterator = devicePriorityList.iterator(); iterator.hasNext();)
        {
            Device d = (Device)iterator.next();
            AlgInputParams aiParams = CryptoModuleFactory.getModule(sc, d).newAlgInputParams();
            return aiParams;
        }

        throw new SecurityException("Algorithm not supported on any devices: ");
    }

    /**
     * A device is skipped when its module lacks the digest or fails with ModuleException; other
     * exceptions propagate at once. If the first device throws NoSuchAlgorithmException and the
     * second supports the digest, the second device's digest is returned.
     */
    public static MessageDigest getMessageDigest(String algorithmName, SecurityContext securityContext, List deviceList)
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                return CryptoModuleFactory.getModule(securityContext, availableDevice).newMessageDigest(algorithmName);
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

/**
 * Like firstParams, this builds the key on the first device only and lets any failure propagate;
 * passwordChars and encoding go unchanged to the key builder.
 */
public static PasswordKey getPasswordKey(char password[], int passwordChars, int encoding, SecurityContext securityContext, List deviceList)
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device d = (Device)iterator.next();
            PasswordKey k = CryptoModuleFactory.getModule(securityContext, d).getKeyBuilder().newPasswordKey(password, passwordChars, encoding);
            return k;
        }

        throw new SecurityException("Algorithm not supported on any devices: ");
    }

    /**
     * Also first-device only; algorithmName is passed last to newSecretKey and reused in the
     * SecurityException raised for an empty list.
     */
    public static SecretKey getSecretKey(String algorithmName, byte keyData[], int format, int type, SecurityContext securityContext, List deviceList)
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device d = (Device)iterator.next();
            SecretKey sk = CryptoModuleFactory.getModule(securityContext, d).getKeyBuilder().newSecretKey(keyData, format, type, algorithmName);
            return sk;
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

/**
 * selectedModule must be non-null with at least one slot; it is set before wrapping, so it names
 * the module even when the result is wrapped.
 */
public static SecureRandom getSecureRandom(String algorithmName, SecurityContext securityContext, List deviceList, CryptoModule selectedModule[])
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(securityContext, availableDevice);
                SecureRandom sr = module.newSecureRandom(algorithmName);
                selectedModule[0] = module;
                // Results from any device but PKCS11 are wrapped: FIPS186Random by
                // FipsRandomWrapper, every other name except RNG by RandomWrapper; RNG and all
                // PKCS11 results come back as created. The else binds to the inner if, as the
                // indentation shows.
                if(availableDevice != Device.PKCS11)
                    if(algorithmName.equalsIgnoreCase("FIPS186Random"))
                        sr = FipsRandomWrapper.wrap(sr);
                    else
                    if(!algorithmName.equalsIgnoreCase("RNG"))
                        sr = RandomWrapper.wrap(sr);
                return sr;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * Turns a single module into a one-element device list of the kind the getters take; an
     * unparseable device type becomes a SecurityException naming it. Arrays.asList gives a
     * fixed-size list, so adding to it throws UnsupportedOperationException.
     */
    public static List deviceTypesOf(CryptoModule singleModule)
    {
        Device dev;
        try
        {
            dev = Device.parse(singleModule.getDeviceType());
        }
        catch(CryptoJException e)
        {
            throw new SecurityException(MessageUtils.builder("Unknown device type: ").append(singleModule.getDeviceType()).toString());
        }
        return Arrays.asList(new Device[] {
            dev
        });
    }

    /**
     * Same selection rule as getMessageDigest, with no module reported back to the caller.
     */
    public static MAC getMac(String algorithmName, SecurityContext securityContext, List devicePriorityList)
    {
        for(Iterator iterator = devicePriorityList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                return CryptoModuleFactory.getModule(securityContext, availableDevice).newMAC(algorithmName);
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * First-device only, like firstParams; no algorithm is involved, and an empty list throws
     * SecurityException.
     */
    public static ModuleOperations getModuleOperations2(SecurityContext context, List modulePriority)
    {
        for(Iterator iterator = modulePriority.iterator(); iterator.hasNext();)
        {
            Device d = (Device)iterator.next();
            ModuleOperations mo = CryptoModuleFactory.getModule(context, d).getModuleOperations();
            return mo;
        }

        throw new SecurityException("Algorithm not supported on any devices: ");
    }

/**
 * After the whole list fails, one fallback is tried: MD5/RSA on the JAVA device, only when
 * FipsModuleLoader reports the native library loaded and FIPS 140 mode on, JAVA is not already in
 * the list and JceTrustCheck accepts the caller. Failures in that attempt are swallowed so the
 * final SecurityException is thrown.
 */
public static Signature getSignature(String algorithmName, SecurityContext securityContext, List deviceList, CryptoModule selectedModule[])
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(securityContext, availableDevice);
                Signature signature = module.newSignature(algorithmName);
                selectedModule[0] = module;
                return signature;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        if(FipsModuleLoader.isNativeLoaded() && FipsModuleLoader.isFips140Mode() && "MD5/RSA".equalsIgnoreCase(algorithmName) && !deviceList.contains(Device.JAVA) && JceTrustCheck.isCallerTrusted())
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(securityContext, Device.JAVA);
                Signature signature = module.newSignature(algorithmName);
                selectedModule[0] = module;
                return signature;
            }
            catch(NoSuchAlgorithmException e) { }
            catch(ModuleException e) { }
        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * selectedModule[0] is written only after newAlgParamGenerator succeeds, so a skipped device
     * leaves the slot as it was.
     */
    public static AlgParamGenerator getAlgParamGenerator(String algorithmName, SecurityContext securityContext, List deviceList, CryptoModule selectedModule[])
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(securityContext, availableDevice);
                AlgParamGenerator generator = module.newAlgParamGenerator(algorithmName);
                selectedModule[0] = module;
                return generator;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * Here the module is stored before newSymmetricCipher runs, so when a device is skipped the
     * slot already holds that device's module until a later device overwrites it; null or empty
     * arrays are allowed.
     */
    public static SymmCipher getSymmetricCipher(String algorithmName, SecurityContext securityContext, List devicePriorityList, CryptoModule selectedModules[])
    {
        for(Iterator iterator = devicePriorityList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule nextModule = CryptoModuleFactory.getModule(securityContext, availableDevice);
                if(selectedModules != null && selectedModules.length > 0)
                    selectedModules[0] = nextModule;
                return nextModule.newSymmetricCipher(algorithmName);
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

/**
 * Stores the module only after the cipher is created and, like getSymmetricCipher, accepts a null
 * or empty array.
 */
public static Cipher getKeyWrapCipher(String algorithmName, SecurityContext securityContext, List devicePriorityList, CryptoModule selectedModules[])
    {
        for(Iterator iterator = devicePriorityList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule nextModule = CryptoModuleFactory.getModule(securityContext, availableDevice);
                Cipher result = nextModule.newKeyWrapCipher(algorithmName);
                if(selectedModules != null && selectedModules.length > 0)
                    selectedModules[0] = nextModule;
                return result;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * A null array is accepted, but a non-null one must have at least one slot.
     */
    public static Cipher getAsymmetricCipher(String algorithmName, SecurityContext securityContext, List devicePriorityList, CryptoModule selectedModules[])
    {
        for(Iterator iterator = devicePriorityList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule nextModule = CryptoModuleFactory.getModule(securityContext, availableDevice);
                Cipher foo = nextModule.newAsymmetricCipher(algorithmName);
                if(selectedModules != null)
                    selectedModules[0] = nextModule;
                return foo;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * Same first-success rule as getSignature without its fallback; selectedModule must be
     * non-null and non-empty.
     */
    public static KeyAgreement getKeyAgreement(String algorithmName, SecurityContext securityContext, List deviceList, CryptoModule selectedModule[])
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(securityContext, availableDevice);
                KeyAgreement alg = module.newKeyAgreement(algorithmName);
                selectedModule[0] = module;
                return alg;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }

    /**
     * selectedModule[0] is set only on success; an exhausted list raises SecurityException naming
     * algorithmName.
     */
    public static KDF getKDF(String algorithmName, SecurityContext sc, List deviceList, CryptoModule selectedModule[])
    {
        for(Iterator iterator = deviceList.iterator(); iterator.hasNext();)
        {
            Device availableDevice = (Device)iterator.next();
            try
            {
                CryptoModule module = CryptoModuleFactory.getModule(sc, availableDevice);
                KDF kdf = module.newKDF(algorithmName);
                selectedModule[0] = module;
                return kdf;
            }
            catch(NoSuchAlgorithmException e)
            {
                continue;
            }
            catch(ModuleException e)
            {
                continue;
            }
        }

        throw new SecurityException(MessageUtils.concat("Algorithm not supported on any devices: ", algorithmName));
    }
}
