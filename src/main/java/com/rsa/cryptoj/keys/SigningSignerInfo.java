package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cert.Attribute;
import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.SignerInfo;
import com.rsa.jsafe.provider.PSSParameterSpec;

import support.text.format.util.MessageUtils;

import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

/**
 *  Signer information for a {@code SignedData} message.
 * <p/>
 *  An instance created for signing holds the private key, the signer's
 *  certificate, the digest algorithm name and the signed and unsigned
 *  attributes to be added to the {@code SignerInfo} when it is generated.
 *  When the signature algorithm is an RSAPSS one, the digest algorithm and
 *  the PSS salt length are derived from it.
 * <p/>
 *  An {@code IllegalArgumentException} is thrown if the certificate's signature
 *  algorithm is not supported, and a {@code CMSException} if the key algorithm
 *  is not an RSA, EC or DSA one.
 */

public final class SigningSignerInfo extends SignerInfo {

    /**
     *  Salt length for SHA1.
     */

    public static final int SHA1_SALT_LENGTH = 20;

    /**
     *  Salt length for SHA224.
     */

    public static final int SHA224_SALT_LENGTH = 28;

    /**
     *  Salt length for SHA256.
     */

    public static final int SHA256_SALT_LENGTH = 32;

    /**
     *  Salt length for SHA384.
     */

    public static final int SHA384_SALT_LENGTH = 48;

    /**
     *  Salt length for SHA512.
     */

    public static final int SHA512_SALT_LENGTH = 64;

    /**
     *  RSAPSS string.
     */

    public static final String RSAPSS_NAME = "RSAPSS";

    /**
     *  SHA1 string.
     */

    public static final String SHA1_NAME = "SHA1";

    /**
     *  SHA224 string.
     */

    public static final String SHA224_NAME = "SHA224";

    /**
     *  SHA256 string.
     */

    public static final String SHA256_NAME = "SHA256";

    /**
     *  SHA384 string.
     */

    public static final String SHA384_NAME = "SHA384";

    /**
     *  SHA512 string.
     */

    public static final String SHA512_NAME = "SHA512";

    private final int version;

    private String digestAlgorithm;
    private final String signatureAlgorithm;
    private final String keyAlgorithm;
    private final PrivateKey privateKey;
    private final byte[] encodedSignedAttributes;
    private final byte[] encodedUnsignedAttributes;
    private AlgorithmParameterSpec signatureParams;
    private byte[] signatureBytes;
    private Provider provider;

    /**
     * @param pVersion                    the version of the resulting {@link SignerInfo}
     * @param pSid                        the {@link RecipientIdentifier} identifying the signer
     * @param pDigestAlgorithm            the digest algorithm
     * @param pSignedAttributes           any signed attributes
     * @param pEncodedSignedAttributes    the encoded signed attributes, when
     *                                    present
     * @param pEncodedUnsignedAttributes  the encoded unsigned attributes,
     *                                    when present
     * @param pSignatureAlgorithm         the signature algorithm
     * @param pSignatureParameters        the signature parameters (can be null)
     * @param pUnsignedAttributes         any unsigned attributes
     * @param pSignatureBytes             the signature value
     * @throws CMSException if the signature algorithm is not supported.
     */

    public SigningSignerInfo(final int pVersion, final RecipientIdentifier pSid,
                             final AlgorithmIdentifier pDigestAlgorithm, final Attribute[] pSignedAttributes,
                             final byte[] pEncodedSignedAttributes, final byte[] pEncodedUnsignedAttributes,
                             final AlgorithmIdentifier pSignatureAlgorithm,
                             final AlgorithmParameterSpec pSignatureParameters,
                             final Attribute[] pUnsignedAttributes, final byte[] pSignatureBytes) throws CMSException {
        super(pSid, pSignedAttributes, pUnsignedAttributes);
        version = pVersion;
        digestAlgorithm = pDigestAlgorithm.getName();
        signatureAlgorithm = pSignatureAlgorithm.getName();
        keyAlgorithm = keyAlgorithmOf(signatureAlgorithm);
        encodedSignedAttributes = pEncodedSignedAttributes;
        encodedUnsignedAttributes = pEncodedUnsignedAttributes;
        signatureParams = pSignatureParameters;
        privateKey = null;
        signatureBytes = pSignatureBytes;
    }

    /**
     *  Constructor.
     *
     * @param pPrivateKey           the {@link PrivateKey} object used to sign
     *                              the data.
     * @param pX509Certificate      the {@link X509Certificate} linked with the
     *                              PrivateKey.
     * @param pDigestAlgorithm      the digest algorithm name.
     * @param pSignedAttributes     the signed attributes.
     * @param pUnsignedAttributes   the unsigned attributes.
     * @throws CMSException if the algorithm of the private key is not supported.
     */

    public SigningSignerInfo(final PrivateKey pPrivateKey, final X509Certificate pX509Certificate,
                             final String pDigestAlgorithm, final Attribute[] pSignedAttributes,
                             final Attribute[] pUnsignedAttributes) throws CMSException {
        this(pPrivateKey, pX509Certificate, pDigestAlgorithm, pSignedAttributes, pUnsignedAttributes, null);
    }

    /**
     *  Constructor.
     *
     * @param pPrivateKey           the {@link PrivateKey} object used to sign
     *                              the data.
     * @param pX509Certificate      the {@link X509Certificate} linked with the
     *                              {@link PrivateKey}.
     * @param pDigestAlgorithm      the digest algorithm name.
     * @param pSignedAttributes     the signed attributes.
     * @param pUnsignedAttributes   the unsigned attributes.
     * @param pProvider             security provider used for signing, or null.
     * @throws CMSException if the algorithm of the private key is not supported.
     */

    public SigningSignerInfo(final PrivateKey pPrivateKey, final X509Certificate pX509Certificate,
                             final String pDigestAlgorithm, final Attribute[] pSignedAttributes,
                             final Attribute[] pUnsignedAttributes, final Provider pProvider) throws CMSException {
        super(pX509Certificate, pSignedAttributes, pUnsignedAttributes);
        validateArguments(pPrivateKey, pDigestAlgorithm);
        version = 1;
        digestAlgorithm = pDigestAlgorithm;
        // The key algorithm comes from the key itself, not from the certificate.
        keyAlgorithm = keyAlgorithmOf(pPrivateKey.getAlgorithm());
        byte[] signatureAlgorithmParameters = pX509Certificate
                .getSigAlgParams();

        String signatureName = AlgorithmMapper.signatureName(new ObjectIdentifier2(
                pX509Certificate.getSigAlgOID()), signatureAlgorithmParameters);
        if (signatureName == null) {
            throw new IllegalArgumentException(
                    "Certificate contains unsupported algorithm");
        }

        // For an RSA certificate, a PSS name passed as the digest algorithm selects PSS signing,
        // e.g. "SHA256withRSAPSS".
        if (signatureName.endsWith("RSA") && pDigestAlgorithm.endsWith("RSAPSS")) {
            signatureAlgorithm = pDigestAlgorithm;
        } else {
            signatureAlgorithm = signatureName;
        }

        // For PSS, the digest is taken from the name prefix and the salt is set to the digest
        // length. An unknown prefix is rejected.
        if (signatureAlgorithm.endsWith(RSAPSS_NAME)) {
            if(signatureAlgorithm.startsWith(SHA1_NAME)) {
                digestAlgorithm = "SHA1";
                signatureParams = new PSSParameterSpec(SHA1_SALT_LENGTH);
            } else if(signatureAlgorithm.startsWith(SHA224_NAME)) {
                digestAlgorithm = "SHA224";
                signatureParams = new PSSParameterSpec(SHA224_SALT_LENGTH);
            } else if(signatureAlgorithm.startsWith(SHA256_NAME)) {
                digestAlgorithm = "SHA256";
                signatureParams = new PSSParameterSpec(SHA256_SALT_LENGTH);
            } else if(signatureAlgorithm.startsWith(SHA384_NAME)) {
                digestAlgorithm = "SHA384";
                signatureParams = new PSSParameterSpec(SHA384_SALT_LENGTH);
            } else if(signatureAlgorithm.startsWith(SHA512_NAME)) {
                digestAlgorithm = "SHA512";
                signatureParams = new PSSParameterSpec(SHA512_SALT_LENGTH);
            } else {
                throw new IllegalArgumentException();
            }
        } else {
            digestAlgorithm = pDigestAlgorithm;
        }

        privateKey = pPrivateKey;
        encodedSignedAttributes = null;
        encodedUnsignedAttributes = null;
        provider = pProvider;
    }

    /**
     * @param pSignatureAlgorithm the signature algorithm name
     * @return JSAFE key algorithm name
     * @throws CMSException if no valid signature
     */

    private static String keyAlgorithmOf(final String pSignatureAlgorithm) throws CMSException {
        // Checks run in order "RSA", "EC", "DSA". "ECDSA" contains "DSA" but is matched first as
        // EC. "RSAPSS" maps to "RSA".
        if (pSignatureAlgorithm.indexOf("RSA") != -1) {
            return "RSA";
        } else if (pSignatureAlgorithm.indexOf("EC") != -1) {
            return "ECDSA";
        } else if (pSignatureAlgorithm.indexOf("DSA") != -1) {
            return "DSA";
        } else
            throw new CMSException(MessageUtils.format("Unsupported signature algorithm ", pSignatureAlgorithm));
    }

    private void validateArguments(final PrivateKey pPrivateKey,
                                   final String pDigestAlgorithm) {
        if (pPrivateKey == null || pDigestAlgorithm == null) {
            throw new IllegalArgumentException(
                    "No input argument can be null.");
        }
    }

    /**
     * For internal use only.
     */

    Attribute[] signedAttributesOrNull() {
        // A null value here means no attribute array was given, which differs from an empty array.
        // The encoder relies on this distinction.
        if (b_3 == null) {
            return null;
        }

        return getSignedAttributes();
    }

    /**
     *  Gets {@link RecipientIdentifier}.
     *
     * @return {@link RecipientIdentifier}.
     */

    public RecipientIdentifier getSid() {
        return a;
    }

    /**
     *  Gets Version
     *
     * @return version
     */

    public int getVersion() {
        return version;
    }

    /**
     *  Gets PrivateKey
     *
     * @return private key
     */

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     *  Gets digest algorithm
     *
     * @return digest algorithm
     */

    public String getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     *  Gets key algorithm
     *
     * @return JSAFE key algorithm
     */

    public String getKeyAlgorithm() {
        return keyAlgorithm;
    }

    /**
     *  Gets signature algorithm
     *
     * @return signature algorithm
     */

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    /**
     *  Gets encoded signed attributes.
     *
     * @return encoded signed attributes.
     */

    public byte[] getEncodedSignedAttributes() {
        return encodedSignedAttributes;
    }

    /**
     *  Gets encoded unsigned attributes.
     *
     * @return encoded unsigned attributes.
     */

    public byte[] getEncodedUnsignedAttributes() {
        return encodedUnsignedAttributes;
    }

    /**
     *  Gets signature value
     *
     * @return signature value
     */

    public byte[] getSignatureValue() {
        return signatureBytes;
    }

    /**
     * Gets signature parameters spec
     *
     * @return signature parameters spec
     */

    public AlgorithmParameterSpec getSignatureParams() {
        return signatureParams;
    }

    /**
     *  Gets security provider.
     *
     * @return security provider
     */

    public Provider getProvider() {
        return provider;
    }

    /**
     * Gets a textual representation of this object.
     */

    @Override
    public String toString()
    {
        return MessageUtils.builder("SignerInfo: ").append(getSid()).append(";  ").append(keyAlgorithm).append(" and ").append(digestAlgorithm).toString();
    }
}
