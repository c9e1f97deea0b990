/*
 * Handles PSS parameters for RSA PSS signatures, keeping them in two forms. One is a JDK
 * PSSParameterSpec in pssParams, which each subclass fills in after its constructor's super call.
 * The other is a module-created AlgInputParams holding the salt, the salt length, the trailer
 * option and a userSpecified flag. engineSetParameter checks and stores a new spec, then pushes
 * the set to nativeSignature through reInit. engineGetParameters reads the set back, fills the
 * gaps with defaults and wraps the result as PSS AlgorithmParameters.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.util.Formatter;
import java.util.List;

/**
 * RSA PSS Signature base class.
 *
 */
public abstract class RsaPssSignature extends RsaSignature {

    // Current Java PSS parameters.
    PSSParameterSpec pssParams;

    /**
     * Created lazily by buildInitParams. It is replaced with an empty set on each
     * engineSetParameter call that gets past the null and ClearSignatureParams checks.
     */
    private AlgInputParams algInputParams;

    /**
     * The digest name given by the subclass, such as "SHA256" or "NONE". engineGetParameters uses
     * it to look up the default salt length.
     */
    String digestName;

    public RsaPssSignature(String canonicalName, String jceName, String digestName, SecurityContext context, List deviceTypes) {
        super(canonicalName, jceName, context, deviceTypes, null);
        this.digestName = digestName;
    }


    /**
     * Fills the template with the current and the specified digest, MGF and MGF1 digest names.
     * Both specs must carry MGF1ParameterSpec parameters, or the casts throw ClassCastException.
     */
    private String describeMismatch(PSSParameterSpec specified) {
        StringBuilder msg = new StringBuilder();
        Formatter formatter = new Formatter(msg);
        String s = "Invalid parameters: Inconsistent digest or MGF specified.\n" +
                "\tCurrent Digest: %s Specified: %s.\n" +
                "\tCurrent MGF: %s Specified: %s.\n" +
                "\tCurrent MGF Digest: %s Specified: %s";

        formatter.format(s, pssParams.getDigestAlgorithm(),
                specified.getDigestAlgorithm(),
                pssParams.getMGFAlgorithm(),
                specified.getMGFAlgorithm(),
                ((MGF1ParameterSpec) pssParams.getMGFParameters()).getDigestAlgorithm(),
                ((MGF1ParameterSpec) specified.getMGFParameters()).getDigestAlgorithm());

        return msg.toString();
    }

    /**
     * Compares the digest, MGF and MGF1 digest names, ignoring case, salt length and trailer
     * field. For example, "SHA-256" matches "sha-256" but not "SHA256".
     */
    private boolean sameDigestAndMgf(PSSParameterSpec param1, PSSParameterSpec param2) {
        boolean digestAndMgfMatch = param1.getDigestAlgorithm().equalsIgnoreCase(param2.getDigestAlgorithm());
        digestAndMgfMatch &= param1.getMGFAlgorithm().equalsIgnoreCase(param2.getMGFAlgorithm());
        MGF1ParameterSpec mgf1m1 = (MGF1ParameterSpec) param1.getMGFParameters();
        MGF1ParameterSpec mgf1m2 = (MGF1ParameterSpec) param2.getMGFParameters();
        digestAndMgfMatch &= mgf1m1.getDigestAlgorithm().equalsIgnoreCase(mgf1m2.getDigestAlgorithm());
        return digestAndMgfMatch;
    }

    /**
     * Accepts specs with the JDK default names: SHA-1, with MGF1 over SHA-1.
     */
    private boolean matchesDefault(PSSParameterSpec specified) {
        return sameDigestAndMgf(PSSParameterSpec.DEFAULT, specified);
    }

    private boolean matchesCurrent(PSSParameterSpec specified) {
        return sameDigestAndMgf(pssParams, specified);
    }

    /**
     * Returns the stored set, creating an empty one from the module if engineSetParameter has not
     * supplied one.
     */
    @Override
    AlgInputParams buildInitParams() {
        if (algInputParams == null) {
            algInputParams = module.newAlgInputParams();
        }
        return algInputParams;
    }

    /**
     * Any failure, from the provider lookup through init, returns null instead of throwing.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {

        AlgorithmParameters newParams = null;
        try {
            List dts = ModuleSelector.deviceTypesOf(module);
            newParams = AlgorithmParameters.getInstance("PSS",
                    com.rsa.jsafe.provider.ProviderFactory.getProvider(provider, dts));
            AlgInputParams params = buildInitParams();

            byte[] salt = (byte[]) params.get("salt");
            Integer option = (Integer) params.get("tfOption");
            // Missing entries fall back to defaults: trailer field 1 from the JDK default, and the
            // salt length from ObjectIdentifiers for digestName.
            int tfOption = (option != null) ? option : PSSParameterSpec.DEFAULT.getTrailerField();
            Integer sl = (Integer) params.get("saltLen");
            int saltLen = (sl != null) ? sl
                    : ObjectIdentifiers.defaultSaltLength(digestName);

            com.rsa.jsafe.provider.PSSParameterSpec spec = null;
            // An explicit salt array takes precedence over a salt length, as in
            // engineSetParameter.
            if (salt != null) {
                spec = new com.rsa.jsafe.provider.PSSParameterSpec(salt, tfOption);
            }
            else {
                spec = new com.rsa.jsafe.provider.PSSParameterSpec(saltLen, tfOption);
            }

            String algName = pssParams.getDigestAlgorithm();
            String mgfName = pssParams.getMGFAlgorithm();
            AlgorithmParameterSpec mgfParams = pssParams.getMGFParameters();
            // Keeps the digest and MGF names but records the effective salt length and trailer
            // field, so this getter also changes pssParams. A negative value makes the JDK
            // constructor throw, which yields null.
            pssParams = new PSSParameterSpec(algName, mgfName, mgfParams, saltLen, tfOption);

            spec.setJCEParameters(pssParams);
            newParams.init(spec);
        } catch (Exception e) {
            // Return null parameters.
            newParams = null;
        }

        return newParams;
    }

    @Override
    protected void engineSetParameter(AlgorithmParameterSpec algorithmParameterSpec) throws InvalidAlgorithmParameterException {

        if (algorithmParameterSpec == null) {
            // Null parameters are ignored.
            return;
        }

        // The marker releases resources and leaves algInputParams untouched.
        if (algorithmParameterSpec instanceof ClearSignatureParams) {
            releaseResources();
            return;
        }

        // A salt set by an earlier call is gone after a later call that gives only a length.
        algInputParams = module.newAlgInputParams();

        if (algorithmParameterSpec instanceof PSSParameterSpec) {
            PSSParameterSpec pssParamSpec = (PSSParameterSpec) algorithmParameterSpec;
            // Only the names must match the default or the current ones. Salt length and trailer
            // field may differ.
            if (!matchesDefault(pssParamSpec) && !matchesCurrent(pssParamSpec))
                throw new InvalidAlgorithmParameterException(describeMismatch(pssParamSpec));

            // A negative length is not stored, so engineGetParameters falls back to the default
            // salt length.
            if (pssParamSpec.getSaltLength() >= 0) {
                algInputParams.set("saltLen", pssParamSpec.getSaltLength());
                algInputParams.set("userSpecified", Boolean.TRUE);
            }
            algInputParams.set("tfOption", pssParamSpec.getTrailerField());

            // From here on, later specs are also matched against this spec's names.
            pssParams = (PSSParameterSpec) algorithmParameterSpec;

        } else if (algorithmParameterSpec instanceof com.rsa.jsafe.provider.PSSParameterSpec) {

            // This spec type changes only the salt and trailer settings. pssParams keeps its
            // digest and MGF names.
            com.rsa.jsafe.provider.PSSParameterSpec pssParamSpec = (com.rsa.jsafe.provider.PSSParameterSpec) algorithmParameterSpec;
            byte[] salt = pssParamSpec.getSalt();
            int saltLength = pssParamSpec.getSaltLength();
            int trailerField = pssParamSpec.getTrailerField();

            algInputParams.set("tfOption", trailerField);
            // A salt array wins over a length. With no salt and a negative length, neither entry
            // is set.
            if (salt != null) {
                algInputParams.set("salt", salt);
                algInputParams.set("userSpecified", Boolean.TRUE);
            } else if (saltLength >= 0) {
                algInputParams.set("saltLen", saltLength);
                algInputParams.set("userSpecified", Boolean.TRUE);
            }

        } else {
            throw new InvalidAlgorithmParameterException ("Invalid parameters for RSA PSS.");
        }

        // An IllegalStateException is ignored. The new set stays in algInputParams, and
        // buildInitParams returns it later.
        try {
            nativeSignature.reInit(algInputParams);
        } catch (IllegalStateException ignored) {
        }

    }
}
