/*
 * Models one CMS key-transport recipient, either parsed from an encoded RecipientInfo for
 * decryption or built from a recipient certificate for encryption. Both paths record one recipient
 * identifier form, issuer with serial number or subject key identifier, plus the key-encryption
 * transformation name. The certificate path also precomputes the AlgorithmIdentifier and keeps the
 * public key, which encodeRecipientInfo uses to encrypt the content key. decrypt and decryptKey
 * unwrap the stored encrypted key with a private key, through the internal cipher engine or a
 * supplied JCE provider. setParamSpec supplies cipher parameters beforehand.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.InfoObjectFactory;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.KeyTransRecipientInfo;

import support.text.format.util.MessageUtils;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.security.auth.x500.X500Principal;

public class KeyTransRecipientInfoImpl implements CmsRecipientInfoEncoder, KeyTransRecipientInfo {

    private static final String ISSUER_SERIAL_TAG = "IssuerAndSerialNumber";

    private static final String NAME_TAG = "Name";

    private static final String RECIPIENT_IDENTIFIER_TAG = "RecipientIdentifier";

    /**
     * Wrapped content key read by the parsing constructor; the certificate constructor leaves it
     * null, and encodeRecipientInfo builds its own.
     */
    private byte[] encryptedKey;

    /**
     * Set only by the certificate constructor, where null means the transformation is not
     * supported.
     */
    private ObjectIdentifier2 keyEncAlgorithm;

    /**
     * Passed to every cipher initialization. The parsing constructor never sets it, so until
     * setParamSpec is called, decryption of a parsed recipient runs with no parameters.
     */
    private AlgorithmParameterSpec paramSpec;

    /**
     * Precomputed by the certificate constructor and emitted unchanged by encodeRecipientInfo.
     */
    private Asn1Value algorithmIdentifier;

    private PublicKey publicKey;

    /**
     * Context from the parsing constructor, used by decryptRsa to create the internal cipher; the
     * certificate constructor does not set it.
     */
    private SecurityContext provider;

    /**
     * Transformation name used to create every cipher; either looked up from the parsed algorithm
     * identifier or taken as given by the caller.
     */
    private final String algorithmName;

    /**
     * Either issuer and serialNumber are set, or subjectKeyIdentifier is, never both.
     */
    private final BigInteger serialNumber;

    private final X500Principal issuer;

    private final byte[] subjectKeyIdentifier;

    public KeyTransRecipientInfoImpl(final Asn1Value recipInfo, final SecurityContext provider) {
        this.provider = provider;
        
        Asn1Value recipientIdentifier = recipInfo.withName("rid");
        
        // Choice index 0 is read as the subjectKeyIdentifier alternative; any other index is read
        // as issuer and serial number.
        int choice = Asn1Util.choiceIndex(recipientIdentifier.getTagValue().getTag());

        if (choice != 0) {
            // IssuerAndSerialNumber
            final Asn1Value issuerName = recipientIdentifier.withName("issuer");
            // The issuer name is encoded to bytes so X500Principal can parse it.
            issuer = new X500Principal(Asn1Util.encodeName(issuerName));
            serialNumber = ((Asn1Integer) recipientIdentifier.withName("serialNumber")).getValue();
            
            subjectKeyIdentifier = null;
        } else {
            subjectKeyIdentifier = ((Asn1OctetString) recipientIdentifier.withName("subjectKeyIdentifier")).getValue();
            
            issuer = null;
            serialNumber = null;
        }

        Asn1Value keyEncryptionAlgorithm = recipInfo.withName("keyEncryptionAlgorithm");
        
        final AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(keyEncryptionAlgorithm);
        // The name depends on both the OID and its parameters; a null result means no supported
        // mapping and is rejected below.
        algorithmName = AlgorithmNameMap.lookup(keyEncAlg.getOid(), keyEncAlg.getParameters());

        if (algorithmName == null) {
            throw new CmsProcessingException(MessageUtils.newBuilder("Key Encryption algorithm with OID ")
                    .append(keyEncAlg.getOid()).append(" not supported").toString());
        }

        // Kept as the raw bytes that both decrypt paths unwrap.
        encryptedKey = ((Asn1OctetString) recipInfo.withName("encryptedKey")).getValue();
    }

    /**
     * Constructs a KeyTransRecipientInfo to transport a content encryption key
     * using the asymetric algorithm described.
     * 
     * For RSA OAEP transformations other than RSA/ECB/OAEPWithSHA1andMGF1Padding
     * the digest algorithm is encoded explicitly in the algorithm identifier.
     *                        
     * @param cert The recipients certificate
     * @param transformation The asymetric algorithm
     * @param spec An optional algorithm spec for for example OAEP specification 
     *   
     * @throws CMSException if the algorithm is not supported
     */
    public KeyTransRecipientInfoImpl(final X509Certificate cert, final String transformation,
            final AlgorithmParameterSpec spec) throws CMSException {
        // 128 is the default KEM key length; it only matters when the transformation contains
        // RSA-KEM-KWS.
        this(cert, transformation, spec, 128);     
    }

    /**
     * Constructs a KeyTransRecipientInfo to transport a content encryption key
     * using the asymetric algorithm described.
     * 
     * Alternative constructor for use with RSA-KEM-KWS algorithms. Accepts the
     * bit length for the KEMKeyLength value.
     * 
     * @param cert The recipients certificate
     * @param transformation The asymetric algorithm
     * @param spec An optional algorithm spec for for example OAEP specification 
     * @param bitEncryptionKeyLength The bit length for the KEMKeyLength value
     *   
     * @throws CMSException if the algorithm or key length is not supported
     */
    public KeyTransRecipientInfoImpl(final X509Certificate cert, final String transformation,
            final AlgorithmParameterSpec spec, final int bitEncryptionKeyLength) throws CMSException {
        // Certificate-built recipients always use issuer and serial, so encodeRecipientInfo writes
        // that form with version 0.
        issuer = cert.getIssuerX500Principal();
        serialNumber = cert.getSerialNumber();
        algorithmName = transformation;
        // The upper-cased copy serves the OAEP comparison and the digest lookup; the RSA-KEM-KWS
        // check below uses the name as given and is case sensitive.
        final String digestTransform = algorithmName.toUpperCase();
        keyEncAlgorithm = AlgorithmTable.findOidByName(transformation);
        this.paramSpec = spec;
        if (keyEncAlgorithm == null) {
            throw new CMSException(MessageUtils.appendAll(MessageUtils.newBuilder("Asymmetric algorithm "),
                    algorithmName, " not supported"));
        }
        // RSA-KEM gets a full parameter structure. The digest OID is resolved as an argument
        // first, so an unknown digest fails before the key length is checked.
        if(algorithmName.contains("RSA-KEM-KWS")){
            algorithmIdentifier = buildRsaKemIdentifier(algorithmName, bitEncryptionKeyLength,
                            getKeyTransportAlgorithm(digestTransform));    
        }else if(keyEncAlgorithm.equals(ObjectIdentifier.RSAES_OAEP) && 
           !digestTransform.equals("RSA/ECB/OAEPWithSHA1andMGF1Padding".toUpperCase())){
            // OAEP with any digest but SHA-1 gets explicit parameters, compared
            // case-insensitively. For example, RSA/ECB/OAEPWithSHA256andMGF1Padding lands here,
            // while the SHA-1 name falls through to the table default.
            algorithmIdentifier = buildOaepIdentifier(getKeyTransportAlgorithm(digestTransform));
        }else{            
            // Other algorithms take their identifier from the table, with no explicit parameters
            // passed.
            algorithmIdentifier = AlgorithmTable.toAlgorithmIdentifier(keyEncAlgorithm, null, null);  
        }
        // Kept for encodeRecipientInfo, which encrypts the content key with it.
        publicKey = cert.getPublicKey();
        subjectKeyIdentifier = null;
    }
    
    /**
     * Only the hash field of the OAEP parameters is filled, as the digest OID with NULL
     * parameters; the two remaining entries are passed as null.
     */
    private Asn1Value buildOaepIdentifier(final ObjectIdentifier2 digestOid) {

        return Asn1Util.build("AlgorithmIdentifier", new Object[] {
                ObjectIdentifier.RSAES_OAEP.toAsn1(),
                Asn1Util.build("RSAES-OAEP-params", new Object[] {
                        new Object[] { digestOid.toAsn1(), new Asn1Null() }, null, null }) 
        });
    } 
     
    /**
     * Nests the KDF identifier and digest identifier under context tag [0] and the key length
     * under tag [1], pairs them with the key-wrap algorithm, and wraps the whole under the RSA-KEM
     * OID.
     */
    private Asn1Value buildRsaKemIdentifier(final String transformation, final int bitEncryptionKeyLength, 
        final ObjectIdentifier2 digestOid) throws CMSException { 
        //Construct Asn1Value for RSA-KEM-KWS OID
        final Asn1Value rsaKemAsn1Value = Asn1Util.build("RsaKem", new Object[] { 
                Asn1Util.build("KeyEncapsulationMechanism", new Object[] { 
                        Asn1Util.build("RsaKemParameters", new Object[] { 
                                Asn1Util.build("KeyDerivationFunction", new Object[] {
                                        Asn1Util.build("AlgorithmIdentifier", new Object[] {
                                                ObjectIdentifier.KEY_DERIVATION_FUNCTION.toAsn1(), null
                                        }), Asn1Util.build("AlgorithmIdentifier", new Object[] {
                                                digestOid.toAsn1(), null
                                        })
                                }).withTag(Asn1Util.contextTag(0)), 
                                new Asn1Integer(bitEncryptionKeyLength).withTag(Asn1Util.contextTag(1))
                        }) 
                }),
                Asn1Util.build("AlgorithmIdentifier", new Object[] { 
                         (selectKwsAlgorithm(transformation, bitEncryptionKeyLength)).toAsn1(), null 
                }) 
        });
        
        //Construct the RSA-KEM-KWS OID as an AlgorithmIdentifier and return
        return Asn1Util.build("AlgorithmIdentifier", new Object[] { 
                ObjectIdentifier.RSA_KEM.toAsn1(), rsaKemAsn1Value
        });
    }
    
    /**
     * Maps the upper-cased transformation to a digest OID; a null from the factory becomes a
     * CMSException naming the transformation.
     */
    private ObjectIdentifier2 getKeyTransportAlgorithm(final String digestTransform)throws CMSException{
        final ObjectIdentifier2 digestOid = InfoObjectFactory.getDigestAlgoForKeyTransportAlgo(digestTransform);
        if(digestOid == null){
            throw new CMSException(MessageUtils.concat("Encryption Algorithm is not supported: ", digestTransform)); 
        }else{
            return digestOid;
        }        
    }
    
    /**
     * For example, RSA-KEM-KWS/AES-KW with 192 gives AES_KW_192, and RSA-KEM-KWS/AES-KWP with 256
     * gives AES_KWP_256.
     */
    private ObjectIdentifier2 selectKwsAlgorithm(final String algorithm, final int keyLength) throws CMSException {
        ObjectIdentifier2 returnVal = null;
        // the padded variant is checked first since its name contains the plain one
        if (algorithm.contains("RSA-KEM-KWS/AES-KWP")) {
            if (keyLength == 128) {
                returnVal = ObjectIdentifier.AES_KWP_128;
            }else if (keyLength == 192) {
                returnVal = ObjectIdentifier.AES_KWP_192;
            }else if (keyLength == 256) {
                returnVal = ObjectIdentifier.AES_KWP_256;
            }
        }else if (algorithm.contains("RSA-KEM-KWS/AES-KW")) {
            if (keyLength == 128) {
                returnVal = ObjectIdentifier.AES_KW_128;
            }else if (keyLength == 192) {
                returnVal = ObjectIdentifier.AES_KW_192;
            }else if (keyLength == 256) {
                returnVal = ObjectIdentifier.AES_KW_256;
            }
        }
        // Reached with null for any length other than 128, 192 or 256, such as 512, or for a name
        // that has neither prefix.
        if (returnVal == null) {
            throw new CMSException(
                    new StringBuilder().append("Key-length ").append(keyLength)
                    .append(" is not supported for ").append(algorithm).toString());
        }
        return returnVal;
    }

    /**
     * Decrypts the whole encrypted key through the internal engine built from the stored context,
     * with the stored parameters and no random source.
     */
    private byte[] decryptRsa(final PrivateKey decryptionKey) throws CMSException {

        CipherEngine ciph = null;
        try {
            ciph = (CipherEngine) ServiceFactory.createCipher(algorithmName, provider, CipherProvider.allowed);
            ciph.engineInit(Cipher.DECRYPT_MODE, decryptionKey, paramSpec, null);
            return ciph.engineDoFinal(encryptedKey, 0, encryptedKey.length);
        } catch (final NoSuchAlgorithmException ex) {
            // A missing algorithm and a bad key both yield a message naming the algorithm; any
            // other failure is wrapped by the catch-all below.
            throw new CMSException("Unable to create a cipher for algorithm " + algorithmName);
        } catch (final InvalidKeyException ex) {
            throw new CMSException("Unable to create a cipher for algorithm " + algorithmName);
        } catch (final Exception e) {
            throw new CMSException(e);
        } finally {
            // ciph stays null if creation threw, so resources are released only for an engine that
            // exists, on success and failure alike.
            if (null != ciph) {
                ciph.releaseResources();
            }
        }
    }

    private byte[] decryptWithProvider(final PrivateKey decryptionKey, final Provider jceProvider) throws CMSException {
        // A bare RSA name, in any case, is expanded to RSA/ECB/PKCS1Padding for the JCE; other
        // names are used as given.
        final String xform = algorithmName.equalsIgnoreCase("RSA") ? "RSA/ECB/PKCS1Padding" : algorithmName;
        try {
            final Cipher cipher = Cipher.getInstance(xform, jceProvider);
            // The stored parameter spec is passed when set, as in decryptRsa.
            if (paramSpec != null) {
                cipher.init(Cipher.DECRYPT_MODE, decryptionKey, paramSpec);
            } else {
                cipher.init(Cipher.DECRYPT_MODE, decryptionKey);
            }
            return cipher.doFinal(encryptedKey);
        } catch (final NoSuchAlgorithmException ex) {
            // Each checked JCE failure becomes a CMSException whose message names the provider.
            throw new CMSException("NoSuchAlgorithmException creating " + xform + " cipher using JCE provider: "
                    + jceProvider.getName());
        } catch (final NoSuchPaddingException ex) {
            throw new CMSException("Invalid cipher padding " + xform + " for JCE provider: " + jceProvider.getName());
        } catch (final InvalidAlgorithmParameterException ex) {
            throw new CMSException("Invalid algorithm parameters for cipher " + xform + " using JCE provider: "
                    + jceProvider.getName());
        } catch (final InvalidKeyException ex) {
            throw new CMSException(MessageUtils.newBuilder("Invalid key for cipher operation using JCE provider: ")
                    .append(jceProvider.getName()).toString());
        } catch (final IllegalBlockSizeException ex) {
            throw new CMSException("IllegalBlockSizeException creating cipher " + xform + " using JCE provider: "
                    + jceProvider.getName());
        } catch (final BadPaddingException ex) {
            throw new CMSException("BadPaddingException creating cipher " + xform + " using JCE provider: "
                    + jceProvider.getName());
        }
    }

    @Override
    public Asn1Value encodeRecipientInfo(final SecretKey secretKey, final String contentEncryptionAlgorithm,
            final int lineLength, final SecureRandom rng, final SecurityContext context)
            throws CMSException {

        final Asn1Value rid;
        // Issuer with serial number when both are present; otherwise the subject key identifier
        // tagged [0].
        if (null != issuer && null != serialNumber) {
            rid = Asn1Util.build(ISSUER_SERIAL_TAG, new Object[] {
                    Asn1Util.build(NAME_TAG, issuer.getEncoded(), 0), serialNumber });
        } else {
            rid = new Asn1OctetString(subjectKeyIdentifier);
            rid.withTag(0);
        }

        final Asn1Value keyEncryptIdentifier = Asn1Util.build(RECIPIENT_IDENTIFIER_TAG, rid);
        

        byte[] toEnc;
        try {
            // The cipher comes from the context argument, not the stored provider field. It is
            // initialized with the public key, the stored parameters and the caller's random
            // source.
            final CipherEngine cipher = (CipherEngine) ServiceFactory.createCipher(algorithmName, context,
                    CipherProvider.allowed);
            cipher.engineInit(Cipher.ENCRYPT_MODE, publicKey, paramSpec, rng);

            final byte[] cek = secretKey.getEncoded();

            toEnc = cipher.engineDoFinal(cek, 0, cek.length);
        } catch (final Exception ex) {
            // Any failure, from cipher creation through encryption, collapses into this one
            // message.
            throw new CMSException(MessageUtils.newBuilder("Unable to create a cipher for algorithm ").append(
                    algorithmName).toString());
        }

        final Asn1OctetString encryptedKey = new Asn1OctetString(toEnc);
        
        // Version is 2 when a subject key identifier is used and 0 for issuer and serial. Fields
        // follow in the order version, identifier, algorithm, encrypted key.
        return Asn1Util.build("CMSRecipientInfo", Asn1Util.build("KeyTransRecipientInfo", new Object[] {
                subjectKeyIdentifier != null ? new Asn1Integer(CmsVersion.V2.getValue()) : new Asn1Integer(
                        CmsVersion.V0.getValue()), keyEncryptIdentifier, algorithmIdentifier,
                encryptedKey }));
    }

    @Override
    public byte[] decrypt(final KeyContainer key) throws CMSException {
        final PrivateKey priv = key.getPrivateKey();
        // The provider may be null, which makes decryptKey use the internal engine.
        final Provider jp = key.getCipherJceProvider();
        // A missing private key is rejected before any cipher is made.
        if (priv == null) {
            throw new CMSException("Invalid decryptionKey for KeyTransRecipientInfoImpl, expected PrivateKey.");
        }
        return decryptKey(priv, jp);
    }

    public byte[] decryptKey(final PrivateKey decryptionKey, final Provider jceprovider) throws CMSException {

        // A null provider routes to the internal engine; any provider routes to the JCE cipher.
        if (jceprovider == null) {
            return decryptRsa(decryptionKey);
        }

        return decryptWithProvider(decryptionKey, jceprovider);

    }

    /**
     * Null when the recipient is identified by subject key identifier.
     */
    @Override
    public X500Principal getIssuer() {
        return issuer;
    }

    @Override
    public BigInteger getSerialNumber() {
        return serialNumber;
    }

    @Override
    public byte[] getSubjectKeyIdentifier() {
        // Returns the stored array itself, not a copy; null for issuer-and-serial recipients.
        return subjectKeyIdentifier;
    }

    /**
     * Replaces the parameters used by later encrypt and decrypt calls; parsed recipients have none
     * until this is called.
     */
    @Override
    public void setParamSpec(final AlgorithmParameterSpec paramSpec) {
        this.paramSpec = paramSpec;
    }

}
