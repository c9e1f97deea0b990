/*
 * Adapts the module's RSA asymmetric cipher to the JCE cipher interface. engineSetPadding maps JCE
 * padding names to a module padding name and, for OAEP with a digest, to a module digest name.
 * prepare then creates the module cipher from that padding, and toCryptoParams turns an OAEP spec
 * into module parameters. Only ECB or no mode is accepted, and no AlgorithmParameters are
 * produced.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;
import java.util.List;

import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;

/**
 * JCE RSA cipher, done by the module's asymmetric cipher "RSA/padding" (NoPad, PKCS1Block02Pad,
 * PKCS1BlockSSLPad or PKCS1V2OAEPPad). OAEP takes its digest from the name it was registered
 * under or from an OAEPParameterSpec, and the spec's label as "pSpecified".
 */
public class RsaCipher extends CipherEngine
{
    /**
     * toCryptoParams accepts a parameter spec only when the padding equals this module name.
     */
    private static final String OAEP_PADDING = "PKCS1V2OAEPPad";

    /**
     * Module padding name that prepare appends to "RSA/". The constructor sets it and
     * engineSetPadding replaces it.
     */
    private String padding;

    /**
     * Module digest name for OAEP, or null. A digest from an OAEPParameterSpec given at init
     * overrides it, but only for that call.
     */
    private String digest;

    public RsaCipher(final String padding, final String digest, final SecurityContext context, final List providers) {
        super("RSA", context, providers);
        this.padding = padding;
        this.digest = digest;
    }

    @Override
    String getCipherName() {
        return "RSA";
    }

    @Override
    void prepare() {
        // The module cipher is created once and then kept, so it uses whatever padding was set
        // before the first prepare.
        if (this.cipher == null) {
            this.moduleName = "RSA/" + this.padding;
            this.cipher = this.cryptoModule.newAsymmetricCipher(this.moduleName);
        }
    }

    @Override
    protected AlgInputParams toCryptoParams(final AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
        if (!this.padding.equals(OAEP_PADDING)) {
            if (spec != null) {
                throw new InvalidAlgorithmParameterException(BaseCipherSpi.UNSUPPORTED_SPEC_MESSAGE + spec.getClass().getName());
            }
            // Non-OAEP paddings take no parameters: a null spec gives null, and any spec is
            // rejected.
            return null;
        }
        final AlgInputParams params = this.cryptoModule.newAlgInputParams();
        String digest = this.digest;
        if (spec instanceof OAEPParameterSpec) {
            final OAEPParameterSpec oaep = (OAEPParameterSpec) spec;
            // JCE digest names such as "SHA-256" or "SHA-512/224" become SHA256 and SHA512-224.
            digest = oaep.getDigestAlgorithm().replace("-", "").replace('/', '-');
            // Only an explicit PSpecified label is passed on; other PSource types add nothing.
            if (oaep.getPSource() instanceof PSource.PSpecified) {
                params.set("pSpecified", ((PSource.PSpecified) oaep.getPSource()).getValue());
            }
        } else if (spec != null) {
            throw new InvalidAlgorithmParameterException(BaseCipherSpi.UNSUPPORTED_SPEC_MESSAGE + spec.getClass().getName());
        }
        // With no spec and no digest from the constructor or the padding name, the parameters
        // carry no digest entry.
        if (digest != null) {
            params.set("digest", digest);
        }
        return params;
    }

    @Override
    protected AlgorithmParameterSpec toParameterSpec(final AlgorithmParameters params) throws InvalidAlgorithmParameterException {
        if (params == null) {
            return null;
        }
        try {
            // Parameters that cannot be read as an OAEPParameterSpec are reported with the generic
            // invalid-parameters message.
            return params.getParameterSpec(OAEPParameterSpec.class);
        } catch (InvalidParameterSpecException e) {
            throw new InvalidAlgorithmParameterException(BaseCipherSpi.INVALID_PARAMS_MESSAGE);
        }
    }

    @Override
    public int engineGetKeySize(final Key key) throws InvalidKeyException {
        if (!(key instanceof RSAKey)) {
            throw new InvalidKeyException("Invalid key.");
        }
        // Any RSAKey, public or private, is accepted, because only the modulus is read.
        return ((RSAKey) key).getModulus().bitLength();
    }

    @Override
    protected AlgorithmParameters engineGetParameters() {
        return null;
    }

    @Override
    protected void engineSetMode(final String mode) throws NoSuchAlgorithmException {
        // The empty string, "ECB" and "NONE", in any case, are all accepted and change nothing.
        if (mode.length() != 0 && !mode.equalsIgnoreCase("ECB") && !mode.equalsIgnoreCase("NONE")) {
            throw new NoSuchAlgorithmException("Unsupported feedback mode: " + mode);
        }
    }

    /**
     * NoPadding, PKCS1Padding, OAEPPadding and OAEPWith<digest>AndMGF1Padding.
     */
    @Override
    protected void engineSetPadding(final String padding) throws NoSuchPaddingException {
        // The name is uppercased first, so matching ignores case and the digest cut from it is
        // uppercase too.
        final String p = padding.toUpperCase();
        if (p.equals("NOPADDING")) {
            this.padding = "NoPad";
        } else if (p.equals("PKCS1PADDING")) {
            this.padding = "PKCS1Block02Pad";
        } else if (p.equals("OAEPPADDING")) {
            this.padding = OAEP_PADDING;
        } else if (p.startsWith("OAEPWITH") && p.endsWith("ANDMGF1PADDING")) {
            this.padding = OAEP_PADDING;
            // "OAEPWITH" is 8 characters and "ANDMGF1PADDING" is 14. So
            // "OAEPWithSHA-256AndMGF1Padding" yields "SHA-256", which is stored as "SHA256", and
            // "SHA-512/224" becomes "SHA512-224".
            this.digest = p.substring(8, p.length() - 14).replace("-", "").replace('/', '-');
        } else {
            throw new NoSuchPaddingException("Unsupported padding: " + padding);
        }
    }
}
