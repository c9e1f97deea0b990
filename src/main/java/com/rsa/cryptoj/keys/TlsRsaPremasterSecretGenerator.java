/*
 * A KeyGeneratorSpi that produces 48-byte TLS RSA premaster secrets. engineInit accepts only the
 * JVM's internal TlsRsaPremasterSecretParameterSpec, whose class name is the IBM or Sun one
 * depending on the running JVM. It reads that spec's versions and optional secret by reflection
 * and copies them into this package's spec class. engineGenerateKey then returns that secret, or
 * 48 random bytes, with its first two bytes overwritten by the version. The size-only and
 * random-only init forms always throw.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.SecureRandom;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidParameterException;
import java.security.PrivilegedAction;
import java.security.spec.AlgorithmParameterSpec;
import java.util.List;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class TlsRsaPremasterSecretGenerator extends KeyGeneratorSpi
{
    private final SecurityContext config;
    private final List providers;

    public TlsRsaPremasterSecretGenerator(SecurityContext config, List providers)
    {
        this.config = config;
        this.providers = providers;
    }

    /**
     * Validation and parameter capture happen together. The spec must be an instance of the
     * internal class, and params is replaced only if every reflective step and the new spec's
     * constructor succeed.
     */
    private void validateSpec(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        final Class specClass;
        String specClassName;
        if (ByteUtil.isIbmJvm()) {
            specClassName = "ibm.security.internal.spec.TlsRsaPremasterSecretParameterSpec";
        }
        else {
            specClassName = "sun.security.internal.spec.TlsRsaPremasterSecretParameterSpec";
        }
        try {
            // If the class cannot be loaded on this JVM, no spec can pass.
            specClass = Class.forName(specClassName);
        }
        catch (ClassNotFoundException e) {
            throw new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
        }
        if (!specClass.isInstance(spec)) {
            throw new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
        }
        // The JDK's internal spec class is read reflectively; any failure is returned as the exception to throw.
        final Object o = AccessController.doPrivileged((PrivilegedAction)new PrivilegedAction() {
            @Override
            public Object run() {
                try {
                    final Method[] methods = specClass.getDeclaredMethods();
                    Method getMajorVersionMethod = null;
                    // Takes the first declared method with the matching name. If none exists the
                    // variable stays null, invoke throws NullPointerException, and the handler
                    // below turns that into the returned exception.
                    for (int i = 0; i < methods.length; ++i) {
                        if (methods[i].getName().equals("getMajorVersion")) {
                            getMajorVersionMethod = methods[i];
                            break;
                        }
                    }
                    // invoke gets no arguments, and the returned Integer is unboxed.
                    final int i = (int)getMajorVersionMethod.invoke(spec, new Object[0]);
                    Method getMinorVersionMethod = null;
                    for (int j = 0; j < methods.length; ++j) {
                        if (methods[j].getName().equals("getMinorVersion")) {
                            getMinorVersionMethod = methods[j];
                            break;
                        }
                    }
                    final int minorV = (int)getMinorVersionMethod.invoke(spec, new Object[0]);
                    Method getEncodedSecretMethod = null;
                    for (int k = 0; k < methods.length; ++k) {
                        if (methods[k].getName().equals("getEncodedSecret")) {
                            getEncodedSecretMethod = methods[k];
                            break;
                        }
                    }
                    byte[] encodedSecret;
                    // getEncodedSecret is optional. When the class lacks it, encodedSecret is null
                    // and engineGenerateKey later creates a random secret.
                    if (getEncodedSecretMethod != null) {
                        encodedSecret = (byte[])getEncodedSecretMethod.invoke(spec, new Object[0]);
                    }
                    else {
                        encodedSecret = null;
                    }
                    // The new spec passes both versions through Checks.checkVersion and requires a
                    // null or 48-byte secret. Its IllegalArgumentException is caught by the last
                    // handler.
                    TlsRsaPremasterSecretGenerator.this.setParams(new TlsRsaPremasterSecretParameterSpec(i, minorV, encodedSecret));
                }
                catch (IllegalAccessException e) {
                    // Every failure maps to the same message, so callers cannot tell a missing
                    // method from a bad value.
                    return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                }
                catch (InvocationTargetException e2) {
                    return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                }
                catch (NullPointerException e3) {
                    return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                }
                catch (Exception e4) {
                    return new InvalidAlgorithmParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
                }
                // Returning null signals success to the check below.
                return null;
            }
        });
        if (o != null) {
            throw (InvalidAlgorithmParameterException)o;
        }
    }
    
    /**
     * Called from the privileged block in validateSpec once all values have been read.
     */
    void setParams(TlsRsaPremasterSecretParameterSpec params) {
        this.params = params;
    }

    @Override
    protected SecretKey engineGenerateKey() {
        // initialized is set only by engineInit after a spec passes validation.
        if (!this.initialized) {
            throw new IllegalStateException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
        }
        // getEncodedSecret returns a copy, so writing the version bytes below does not alter the
        // stored spec.
        byte[] psBytes = this.params.getEncodedSecret();
        if (psBytes == null) {
            // With no supplied secret, 48 fresh bytes come from the random source built in
            // engineInit.
            psBytes = new byte[48];
            RandomHelper.check(this.random);
            this.random.nextBytes(psBytes);
        }
        // Example: major 3 and minor 3 give a secret starting 0x03 0x03. This also replaces the
        // first two bytes of a supplied secret.
        psBytes[0] = (byte)this.params.getMajorVersion();
        psBytes[1] = (byte)this.params.getMinorVersion();
        return new SecretKeySpec(psBytes, "TlsRsaPremasterSecret");
    }

    @Override
    protected void engineInit(int keysize, java.security.SecureRandom random) {
        // Key size alone cannot supply the versions, so this form is always rejected.
        throw new InvalidParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
    }

    @Override
    protected void engineInit(java.security.SecureRandom random) {
        throw new InvalidParameterException("TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.");
    }

    @Override
    protected void engineInit(AlgorithmParameterSpec params, java.security.SecureRandom random) throws InvalidAlgorithmParameterException {
        // ClearSignatureParams is accepted and ignored: no validation runs, no random source is
        // built, and initialized is unchanged.
        if (params instanceof ClearSignatureParams) {
            return;
        }
        // Validation runs first, so a rejected spec leaves random and initialized as they were.
        this.validateSpec(params);
        // Wraps the caller's SecureRandom through RandomSourceFactory, using this generator's
        // SecurityContext.
        this.random = RandomSourceFactory.create(random, this.config);
        this.initialized = true;
    }

    private static final String errorMessage = "TlsRsaPremasterSecretGenerator must be initialized using a TlsRsaPremasterSecretParameterSpec.";
    private static final String keyAlgorithm = "TlsRsaPremasterSecret";
    private static final int premasterLength = 48;
    /**
     * Set only through setParams during a successful validateSpec.
     */
    private TlsRsaPremasterSecretParameterSpec params;
    private boolean initialized;
    private SecureRandom random;
}
