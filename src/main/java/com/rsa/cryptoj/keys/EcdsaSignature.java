package com.rsa.cryptoj.keys;

import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.ECPrivateKey;
import com.rsa.crypto.ECPublicKey;
import com.rsa.crypto.Key;
import com.rsa.jsafe.provider.ProviderFactory;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.List;

/*
 * Internal base class for ECDSA signature creation schemes.
 **/
public abstract class EcdsaSignature extends JsafeSignature {
    /**
     * Set from the key in onKeySet or from a parameter spec; stays null until one of these
     * happens, and engineGetParameters then returns null.
     */
    ECParams params;

    /**
     * Passes a null module, so the base constructor picks one from acceptableTypes.
     */
    public EcdsaSignature(String jsafeAlgorithm, String jceAlgorithm,
                          SecurityContext provider, List acceptableTypes) {
        super(jsafeAlgorithm, jceAlgorithm, provider, acceptableTypes, null);
    }

    public EcdsaSignature(String jsafeAlgorithm, String jceAlgorithm,
                          SecurityContext provider, List acceptableTypes,
                          CryptoModule module) {
        super(jsafeAlgorithm, jceAlgorithm, provider, acceptableTypes, module);
    }

    /**
     * Verifies using the base implementation, bypassing any subclass override.
     * @param signatureBytes - the signature to verify.
     * @return true if and only if signature is valid.
     * @throws SignatureException - if unable to verify for some reason.
     */
    private boolean verifyPlain(byte[] signatureBytes) throws SignatureException {
        return super.engineVerify(signatureBytes);
    }

    @Override
    String algorithmName() { return "EC"; }

    @Override
    void onKeySet(Key key) {
        // Keys of other types leave any params chosen earlier unchanged.
        if (key instanceof ECPublicKey)
            params = ((ECPublicKey)key).getParams();
        else if (key instanceof ECPrivateKey)
            params = ((ECPrivateKey)key).getParams();
        else return;
    }

    /**
     * Records the chosen parameters locally.
     */
    @Override
    protected void applyParameterSpec(AlgorithmParameterSpec paramSpec)
    throws InvalidAlgorithmParameterException {
        // A null spec is ignored, leaving the current params as they are.
        if (paramSpec == null) {
            return;
        }
        if (paramSpec instanceof ECParameterSpec) {
            // Convert the spec to ECParams.
            params = EcKeyFactory.toEcParamsFromSpec((ECParameterSpec)paramSpec,
                                                     module.getKeyBuilder());

        } else if (paramSpec instanceof ECGenParameterSpec) {
            params = EcKeyFactory.toEcParamsFromGenSpec(
                                       (ECGenParameterSpec)paramSpec, module);
            // A named curve the module does not know gives null here, which is reported as
            // unsupported.
            if (params == null) {
                throw new InvalidAlgorithmParameterException(
                                       "Unsupported EC curve.");
            }
        } else {
            throw new InvalidAlgorithmParameterException(
                         "Unsupported parameter spec.");
        }
    }

    /**
     * Performs verification, but with additional provisions for
     * backward compatibility.  If the signature may be in raw form (even length
     * and not longer than the raw length for the curve), it is first verified
     * as given and, if that fails, verified again after conversion from raw to DER.
     * Otherwise it is verified as given.
     * @param signatureBytes - may be of any length and format
     * @return true if and only if the signature is correct.
     * @throws SignatureException - if there is an error in verifying.
     */
    boolean verifyCompat(byte[] signatureBytes) throws SignatureException {
        // Only an even length no longer than the raw length for the curve can be raw form. For
        // example, a 64-byte value on a curve whose raw length is 64 qualifies, while a 71-byte
        // DER value does not.
        if (signatureBytes.length <=
                SignatureCodec.getSignatureLength(params) &&
                        (signatureBytes.length % 2 == 0)) {
            try {
                // This is used as a probe: if the bytes do not parse as DER, the library exception
                // sends control to the raw-to-DER conversion below.
                SignatureCodec.convertDerToRaw(
                        signatureBytes, 0, signatureBytes.length);
                // Native devices skip the cloning path and are handled by the
                // CloneNotSupportedException branch.
                if (module.getDeviceType().equalsIgnoreCase(Device.NATIVE.toString())) {
                    throw new CloneNotSupportedException();
                }
                // The clone keeps a state in which the plain form can
                // be verified after this instance has verified.
                EcdsaSignature fResult = (EcdsaSignature) clone();
                boolean isValid = super.engineVerify(signatureBytes);
                if (!isValid) {
                    // Try verification for PlainFormat signature.
                    isValid = fResult.verifyPlain(SignatureCodec.convertRawToDer(
                            signatureBytes, 0, signatureBytes.length));
                    // The clone is released only when it was used for the second attempt.
                    fResult.releaseResources();
                }
                return isValid;
            } catch (com.rsa.crypto.SignatureException e) {
                // fall through to the raw-to-DER conversion below
            } catch (CloneNotSupportedException e) {
                // EcdsaRaw goes on to convert from raw to DER and verify that, while other schemes
                // verify the bytes as given.
                if (!(this instanceof EcdsaRaw)) {
                    return super.engineVerify(signatureBytes);
                }
            }
            signatureBytes = SignatureCodec.convertRawToDer(
                    signatureBytes, 0, signatureBytes.length);
        }
        // Reached for values that cannot be raw form, and for raw values after conversion to DER.
        return super.engineVerify(signatureBytes);
    }

    /**
     * Returns an EC AlgorithmParameters instance containing algorithm
     * parameters using the chosen curve, or null if none was chosen.
     * @return an EC AlgorithmParameters instance, or null;
     * @throws UnsupportedOperationException - if it fails to create
     *    an AlgorithmParameters instance containing EC algorithm parameters.
     */
    @Override
    protected AlgorithmParameters engineGetParameters() {
        if (params == null) {
            return null;
        }
        // Convert the ECParams to an ECParameterSpec.
        ECParameterSpec spec = ParamsConverter.toECSpec(params);
        AlgorithmParameters alg;
        try {
            List acceptableTypes =
                           ModuleSelector.deviceTypesOf(module);
            // The provider is chosen from the device types of the current module so the parameters
            // match it.
            alg = AlgorithmParameters.getInstance("EC",
                            ProviderFactory.getProvider(provider,
                                           acceptableTypes));
            alg.init(spec);
            return alg;
        } catch (Exception e) {
            // Any failure to create or initialise the parameters becomes an unchecked exception
            // with no cause attached.
            throw new UnsupportedOperationException();
        }
    }

    @Override
    public byte[] engineSign() throws SignatureException {
        // The random source is prepared before every signature, since ECDSA needs a fresh random
        // value each time.
        RandomHelper.ensureSeeded(random);
        return super.engineSign();
    }
}
