package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.DomainParams;
import com.rsa.crypto.ECParams;
import com.rsa.crypto.PQGParams;
import com.rsa.jsafe.JSAFE_UnimplementedException;

import java.security.spec.PSSParameterSpec;

/**
 * The features of a JSAFE_Signature algorithm, parsed from its name "digest/algorithm[/padding]":
 * the digest ("NoDigest" for none), the algorithm (RSA, DSA or ECDSA) and for RSA the padding
 * (PKCS1Block01Pad, the default, X931Pad or PSS); "Raw" as the third part of a DSA or ECDSA name
 * selects the raw r || s signature form in place of the DER SEQUENCE. It gives the name of the
 * module signature, the parameters the module signature takes, and the AlgorithmIdentifier.
 */
public final class SignatureSpec implements Cloneable {

    private static final String PKCS1 = "PKCS1Block01Pad";
    private static final String X931 = "X931Pad";
    private static final String PSS = "PSS";
    private static final String RAW = "Raw";

    private final CryptoModule module;
    private final String digest;
    private final String algorithm;
    private final String padding;
    private int blinding;
    private byte[] salt;
    private int saltLength;

    private SignatureSpec(CryptoModule module, String digest, String algorithm, String padding) {
        this.module = module;
        this.digest = digest;
        this.algorithm = algorithm;
        this.padding = padding;
        this.saltLength = PSS.equals(padding) ? ObjectIdentifiers.defaultSaltLength(digest) : 0;
    }

    /**
     * The spec of an algorithm name such as "SHA256/RSA/PKCS1Block01Pad" or "SHA1/DSA".
     */
    public static SignatureSpec fromName(CryptoModule module, String name) throws JSAFE_UnimplementedException {
        String[] parts = ParamStrings.splitOnSlash(name);
        if (parts.length < 2 || parts.length > 3) {
            throw new JSAFE_UnimplementedException("Unsupported signature algorithm: " + name);
        }
        String alg = parts[1].toUpperCase();
        String pad = parts.length == 3 ? parts[2] : null;
        if (alg.equals("RSA")) {
            if (pad == null || pad.equalsIgnoreCase(PKCS1)) {
                pad = PKCS1;
            } else if (pad.equalsIgnoreCase(X931)) {
                pad = X931;
            } else if (pad.toUpperCase().startsWith(PSS)) {
                pad = PSS;
            } else {
                throw new JSAFE_UnimplementedException("Unsupported signature padding: " + name);
            }
        } else if (alg.equals("DSA") || alg.equals("ECDSA")) {
            if (pad != null && !pad.equalsIgnoreCase(RAW)) {
                throw new JSAFE_UnimplementedException("Unsupported signature format: " + name);
            }
            pad = pad == null ? null : RAW;
        } else {
            throw new JSAFE_UnimplementedException("Unsupported signature algorithm: " + name);
        }
        return new SignatureSpec(module, parts[0], alg, pad);
    }

    /**
     * The spec of the DER AlgorithmIdentifier at offset.
     */
    public static SignatureSpec fromBytes(CryptoModule module, byte[] algorithmId, int offset)
        throws JSAFE_UnimplementedException {
        AlgorithmIdentifier id;
        try {
            id = new AlgorithmIdentifier(Asn1Util.decode("AlgorithmIdentifier", algorithmId, offset));
        } catch (RuntimeException e) {
            throw new JSAFE_UnimplementedException("Could not read BER data.(" + e.getMessage() + ")");
        }
        String name = id.getName();
        int with = name == null ? -1 : name.indexOf("with");
        if (with == -1) {
            throw new JSAFE_UnimplementedException("Unsupported signature algorithm: " + id.getOid());
        }
        String dig = name.substring(0, with);
        String alg = name.substring(with + 4);
        if (alg.equals("RSAPSS")) {
            SignatureSpec spec = new SignatureSpec(module, dig, "RSA", PSS);
            PSSParameterSpec pss = (PSSParameterSpec) AlgorithmMapper.pssParameterSpec(id.getParameters());
            if (pss != null) {
                spec.saltLength = pss.getSaltLength();
            }
            return spec;
        }
        return fromName(module, dig + "/" + alg);
    }

    /**
     * The name of the module signature, such as "SHA256/RSA" or "SHA256/RSAPSS/MGF1/SHA256".
     */
    public String getSignatureId() {
        if (PSS.equals(padding)) {
            return digest + "/RSAPSS/MGF1/" + digest;
        }
        if (X931.equals(padding)) {
            return digest + "/X931RSA";
        }
        return digest + "/" + algorithm;
    }

    /**
     * Whether a key of the algorithm ("RSA", "DSA" or "EC") fits.
     */
    public boolean supports(String keyAlgorithm) {
        return algorithm.equals("ECDSA") ? "EC".equals(keyAlgorithm) : algorithm.equals(keyAlgorithm);
    }

    /**
     * DSA and ECDSA keys work over domain parameters.
     */
    public boolean needsParameters() {
        return !algorithm.equals("RSA");
    }

    public String getAlgorithmName() {
        return algorithm;
    }

    public String getDigestAlgorithm() {
        return digest;
    }

    /**
     * The RSA padding, or null for DSA and ECDSA.
     */
    public String getPaddingScheme() {
        return algorithm.equals("RSA") ? padding : null;
    }

    public boolean usesRawFormat() {
        return RAW.equals(padding);
    }

    public int getBlinding() {
        return blinding;
    }

    public void setBlinding(int blinding) {
        this.blinding = blinding;
    }

    public byte[] getSalt() throws JSAFE_UnimplementedException {
        checkPss();
        return ByteUtil.copy(salt);
    }

    public void setSalt(byte[] salt) throws JSAFE_UnimplementedException {
        checkPss();
        this.salt = ByteUtil.copy(salt);
    }

    public int getSaltLength() throws JSAFE_UnimplementedException {
        checkPss();
        return saltLength;
    }

    public void setSaltLength(int saltLength) throws JSAFE_UnimplementedException {
        checkPss();
        this.saltLength = saltLength;
    }

    private void checkPss() throws JSAFE_UnimplementedException {
        if (!PSS.equals(padding)) {
            throw new JSAFE_UnimplementedException("Salt is not used by " + algorithm + " signatures.");
        }
    }

    /**
     * The parameters of the module signature: for PSS the salt length and the salt when one is set.
     */
    public AlgInputParams getSignatureParams() {
        AlgInputParams params = module.newAlgInputParams();
        if (PSS.equals(padding)) {
            params.set("saltLen", Integer.valueOf(saltLength));
            if (salt != null) {
                params.set("salt", salt);
            }
        }
        return params;
    }

    /**
     * The longest input sign and verify take for a signature of the given size: without a digest
     * the input is signed as it is, within the RSA padding; with a digest there is no limit.
     */
    public int maxInputLength(int signatureSize) {
        if (!digest.equalsIgnoreCase("NoDigest")) {
            return Integer.MAX_VALUE;
        }
        if (PKCS1.equals(padding)) {
            return signatureSize - 11;
        }
        if (X931.equals(padding)) {
            return signatureSize - 2;
        }
        return signatureSize;
    }

    /**
     * A spec is made for the one device of its module.
     */
    public int getDeviceCount() {
        return 1;
    }

    /**
     * The DER AlgorithmIdentifier of the signature with the given digest (this spec's digest when
     * null); DSA and ECDSA domain parameters go in its parameters when they are to be exported.
     */
    public byte[] encodeAlgorithmId(String digestName, DomainParams params, boolean exportParams)
        throws JSAFE_UnimplementedException {
        String dig = digestName != null ? digestName : digest;
        String scheme = PSS.equals(padding) ? "RSAPSS" : algorithm;
        ObjectIdentifier2 oid = AlgorithmMapper.signatureOid(dig + "/" + scheme);
        if (oid == null) {
            throw new JSAFE_UnimplementedException("No algorithm ID for " + dig + "/" + scheme);
        }
        Asn1Value value;
        if (PSS.equals(padding)) {
            ObjectIdentifier2 digestOid = AlgorithmMapper.digestOid(dig);
            if (digestOid == null) {
                throw new JSAFE_UnimplementedException("No algorithm ID for " + dig);
            }
            Asn1Value digestId = Asn1Util.build("AlgorithmIdentifier", new Object[] { digestOid.asValue(), new Asn1Null() });
            Asn1Value maskGen = Asn1Util.build("AlgorithmIdentifier", new Object[] { ObjectIdentifier.MGF1_OID.asValue(), digestId });
            value = Asn1Util.build("RSASSA-PSS-params", new Object[] {
                digestId.withTag(Asn1Util.tag(0)),
                maskGen.withTag(Asn1Util.tag(1)),
                new Asn1Integer(saltLength).withTag(Asn1Util.tag(2)),
                null });
        } else if (algorithm.equals("RSA")) {
            value = new Asn1Null();
        } else if (exportParams && params instanceof ECParams) {
            value = Asn1Util.decode(AnyTag.INSTANCE, DomainParamsCodec.encodeECParams((ECParams) params));
        } else if (exportParams && params instanceof PQGParams) {
            PQGParams pqg = (PQGParams) params;
            value = Asn1Util.decode(AnyTag.INSTANCE, DomainParamsCodec.encodeDsaParams("DSAParametersX957BER",
                pqg.getP().toOctetString(), pqg.getQ().toOctetString(), pqg.getG().toOctetString()));
        } else {
            value = null;
        }
        return Asn1Util.encode(Asn1Util.build("AlgorithmIdentifier", new Object[] { oid.asValue(), value }));
    }

    public Object clone() {
        try {
            SignatureSpec copy = (SignatureSpec) super.clone();
            copy.salt = ByteUtil.copy(salt);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new SecurityException(e);
        }
    }

    public void clearSensitive() {
        SensitiveDataWiper.clear(salt);
        salt = null;
    }
}
