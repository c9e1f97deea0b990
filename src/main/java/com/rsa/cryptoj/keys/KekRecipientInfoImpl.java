/*
 * Represents a KEK recipient info of a CMS enveloped message in two separate modes. The Asn1Value
 * constructor parses a received structure into the key identifier, the encrypted key, the key
 * encryption algorithm and the optional date and other attribute, for use by unwrapKey and the
 * getters. The other constructors take a key identifier and a key-encryption key and check that
 * the algorithm and key length map to an OID. They keep the values for encodeRecipientInfo, which
 * wraps the content key and builds the tagged structure. Each mode fills its own set of fields,
 * and the getters read only the parsed ones.
 */
package com.rsa.cryptoj.keys;

import support.text.format.util.MessageUtils;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KekRecipientInfo;
import com.rsa.jsafe.cms.KeyContainer;

import java.security.SecureRandom;
import java.util.Date;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class KekRecipientInfoImpl implements CmsRecipientInfoEncoder, KekRecipientInfo {
    private byte[] keyIdentifier;
    private byte[] encryptedKey;
    private SecurityContext context;
    private ObjectIdentifier2 keyEncAlgorithm;
    /**
     * Effective key bits read from the RC2 parameters; it stays 0 for other algorithms and is
     * passed to the RC2 unwrap.
     */
    private int keyEncKeyBits;
    private Date kekIdDate;
    private AnyValue otherAttr;
    private ObjectIdentifier2 otherAttrOid;
    private byte[] kekId;
    /**
     * Encoded key-encryption key of a built instance; its length, together with keyAlgorithm,
     * selects the wrap OID.
     */
    private byte[] keyBytes;
    private Date kekIdDateValue;
    private ObjectIdentifier2 otherAttrOidValue;
    private byte[] otherAttrBytes;
    private String keyAlgorithm;

    /**
     * Any failure during parsing, checked or not, is rethrown unchanged through sneakyThrow; only
     * KeyWrapException, for an unsupported algorithm, is declared.
     */
    public KekRecipientInfoImpl(Asn1Value asn1Value, SecurityContext ctx) throws KeyWrapException {
        try {
            this.context = ctx;
            Asn1Value kekIdValue = asn1Value.withName("kekid");
            this.parseKekIdentifier(kekIdValue);
            Asn1Value algIdValue = asn1Value.withName("keyEncryptionAlgorithm");
            AlgorithmIdentifier keyEncAlgId = new AlgorithmIdentifier(algIdValue);
            this.keyEncAlgorithm = keyEncAlgId.getOid();
            if (keyEncAlgId.getName() == null) {
                throw new KeyWrapException(MessageUtils.builder("The algorithm OID, ").append(this.keyEncAlgorithm.toString()).append(", is not supported").toString());
            } else {
                // RC2 key wrapping carries the effective key bits as an INTEGER parameter.
                if (this.keyEncAlgorithm == ObjectIdentifier.RC2_KEY_WRAP) {
                    byte[] encodedParams = keyEncAlgId.getParameters();
                    // The parameters are decoded as an INTEGER and narrowed to int.
                    Asn1Integer version = (Asn1Integer)Asn1Util.decode(IntegerType.INSTANCE, encodedParams);
                    this.keyEncKeyBits = IntegerUtil.toInt(version.getValue());
                }

                Asn1Value encKeyValue = asn1Value.withName("encryptedKey");
                // The encrypted key is required, and a missing one raises a CMSException.
                if (encKeyValue != null) {
                    this.encryptedKey = ((Asn1OctetString)encKeyValue).getOctets();
                } else {
                    throw new CMSException("The encryption key is not part of the PasswordRecipientInfoInternal ASN1Value passed in as input");
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Date and other attribute stay null, so encodeRecipientInfo leaves them out.
     */
    public KekRecipientInfoImpl(byte[] kekId, SecretKey kek) throws CMSException {
        this.keyAlgorithm = kek.getAlgorithm();
        this.validateKekInput(kekId, kek);
        this.keyBytes = kek.getEncoded();
        this.kekId = ByteUtil.copy(kekId);
        this.checkAlgorithm(this.keyAlgorithm, this.keyBytes.length);
    }

    public KekRecipientInfoImpl(byte[] kekId, SecretKey kek, Date date) throws CMSException {
        this.keyAlgorithm = kek.getAlgorithm();
        this.validateKekInput(kekId, kek);
        this.keyBytes = kek.getEncoded();
        this.kekId = ByteUtil.copy(kekId);
        this.kekIdDateValue = date;
        this.checkAlgorithm(this.keyAlgorithm, this.keyBytes.length);
    }

    /**
     * A null OID string leaves otherAttrOidValue null, and the other attribute is then left out of
     * the encoding even if bytes were given.
     */
    public KekRecipientInfoImpl(byte[] kekId, SecretKey kek, Date date, String kekIdOtherAttrOId, byte[] kekIdOtherAttr) throws CMSException {
        this.keyAlgorithm = kek.getAlgorithm();
        this.validateKekInput(kekId, kek);
        this.keyBytes = kek.getEncoded();
        this.kekId = ByteUtil.copy(kekId);
        this.kekIdDateValue = date;
        this.otherAttrOidValue = kekIdOtherAttrOId == null ? null : new ObjectIdentifier2(kekIdOtherAttrOId);
        this.otherAttrBytes = ByteUtil.copy(kekIdOtherAttr);
        this.checkAlgorithm(this.keyAlgorithm, this.keyBytes.length);
    }

    /**
     * keyIdentifier is required and cast directly; date and other are optional and stay null when
     * absent.
     */
    private void parseKekIdentifier(Asn1Value kekId) {
        this.keyIdentifier = ((Asn1OctetString)kekId.withName("keyIdentifier")).getOctets();
        Asn1Value date = kekId.withName("date");
        if (date != null) {
            this.kekIdDate = ((GeneralizedTime)date).getDate();
        }

        Asn1Value otherKeyAttribute = kekId.withName("other");
        if (otherKeyAttribute != null) {
            this.otherAttrOid = (ObjectIdentifier2)otherKeyAttribute.withName("keyAttrId");
            this.otherAttr = (AnyValue)otherKeyAttribute.withName("keyAttr");
        }

    }

    /**
     * keySize here is in bytes, since callers pass the encoded key length.
     */
    private void checkAlgorithm(String algName, int keySize) throws KeyWrapException {
        ObjectIdentifier2 oidof = AlgorithmMapper.aesOid(algName, keySize);
        if (oidof == null) {
            throw new KeyWrapException(MessageUtils.concat("KEK recipient info: The encryption algorithm ", algName, " not supported."));
        }
    }

    private void validateKekInput(byte[] kekId, SecretKey kek) throws CMSException {
        // A null or empty identifier and a null key all get the same message.
        if (kekId == null || kekId.length == 0 || kek == null) {
            throw new CMSException("KEK Id and secret key cannot be empty.");
        }
    }

    /**
     * The KEK algorithm name is matched without regard to case. AES goes through a key wrap cipher
     * created from the given transformation, in Cipher wrap mode (3); RC2 and DESede go through
     * KeyWrapper with the raw key bytes. DESede also requires the content key's algorithm to be
     * exactly "DESede". Every failure, including the CMSExceptions thrown here, comes out wrapped
     * in a new CMSException.
     */
    private byte[] wrapKey(String transformation, SecretKey decryptionKey, SecurityContext context, SecureRandom rand) throws CMSException {
        try {
            byte[] wrappedKey = null;
            SecretKeySpec keySpec = new SecretKeySpec(this.keyBytes, this.keyAlgorithm);
            if (this.keyAlgorithm.equalsIgnoreCase("AES")) {
                KeyWrapCipher kwc = (KeyWrapCipher)ServiceFactory.createCipher(transformation, context, CipherProvider.allowed);
                kwc.engineInit(3, keySpec, rand);
                wrappedKey = kwc.engineWrap(decryptionKey);
            } else if (this.keyAlgorithm.equalsIgnoreCase("RC2")) {
                wrappedKey = KeyWrapper.wrapRc2(this.keyBytes, decryptionKey.getEncoded(), rand, context);
            } else {
                if (!this.keyAlgorithm.equalsIgnoreCase("DESEDE")) {
                    throw new CMSException("Unsupported Key Encryption Algorithm used.");
                }

                if (!decryptionKey.getAlgorithm().equals("DESede")) {
                    throw new CMSException("DESede key wrapping can only be used for DESede keys");
                }

                wrappedKey = KeyWrapper.wrapDesEde(this.keyBytes, decryptionKey.getEncoded(), rand, context);
            }

            return wrappedKey;
        } catch (Exception e) {
            throw new CMSException(e);
        }
    }

    @Override
    public Asn1Value encodeRecipientInfo(SecretKey encryptionKey, String encryptionAlgorithm, int keySize, SecureRandom random, SecurityContext context) throws CMSException {
        Asn1Integer version = new Asn1Integer(CmsVersion.V4.getValue());
        // AES switches to the padded variant when the content key is under 16 bytes: a 5-byte
        // (40-bit) key selects AES_PAD, and a 16-byte key selects plain AES.
        String algorithm = this.keyAlgorithm.equalsIgnoreCase("AES") && encryptionKey.getEncoded().length < 16 ? "AES_PAD" : this.keyAlgorithm;
        ObjectIdentifier2 keyEncAlgOid = AlgorithmMapper.aesOid(algorithm, this.keyBytes.length);
        // The OID's string form serves as the cipher transformation name in wrapKey.
        byte[] wrappedKey = this.wrapKey(keyEncAlgOid.toString(), encryptionKey, context, random);
        AlgorithmIdentifier keyEncAlg = new AlgorithmIdentifier(keyEncAlgOid);
        Asn1OctetString encryptedKey = new Asn1OctetString(wrappedKey);
        GeneralizedTime kekIdDate = null;
        if (this.kekIdDateValue != null) {
            kekIdDate = new GeneralizedTime(this.kekIdDateValue);
        }

        Asn1Value kekIdOtherAttr = null;
        if (this.otherAttrOidValue != null && this.otherAttrBytes != null) {
            AnyValue keyAttribute = new AnyValue(this.otherAttrBytes);
            kekIdOtherAttr = Asn1Util.build("OtherKeyAttribute", new Object[]{this.otherAttrOidValue.toAsn1(), keyAttribute});
        }

        Asn1Value kekId = Asn1Util.build("KEKIdentifier", new Object[]{new Asn1OctetString(this.kekId), kekIdDate, kekIdOtherAttr});
        Object[] contents = new Object[]{version, kekId, keyEncAlg.toAsn1(), encryptedKey};
        Asn1Value eri = Asn1Util.build("KEKRecipientInfo", contents);
        // Version 4 and the implicit context tag [2] (RFC 5652) mark this as a KEK recipient info.
        return eri.getFieldTag(Asn1Util.contextTag(2));
    }

    @Override
    public byte[] decrypt(KeyContainer decryptionKey) throws CMSException {
        SecretKey secretKey = decryptionKey.getSecretKey();
        if (secretKey == null) {
            throw new CMSException("Invalid decryption key for KekRecipientInfo, expected byte[].");
        } else {
            return this.unwrapKey(secretKey);
        }
    }

    public byte[] unwrapKey(SecretKey decryptionKey) throws CMSException {
        KeyWrapCipher kwc = null;
        try {
            byte[] result;
            try {
                // The name comes from the OID parsed at construction and is compared exactly, so
                // only "AES", "RC2" and "DESEDE" are handled, and a null name counts as
                // unsupported.
                String encryptionAlg = AlgorithmMapper.signatureName(this.keyEncAlgorithm, null);
                if (encryptionAlg != null) {
                    if (encryptionAlg.equals("AES")) {
                        kwc = (KeyWrapCipher)ServiceFactory.createCipher(this.keyEncAlgorithm.toString(), this.context, CipherProvider.allowed);
                        // Mode 4 is Cipher's unwrap mode; no random source is passed.
                        kwc.engineInit(4, decryptionKey, null);
                        result = kwc.engineDoFinal(this.encryptedKey, 0, this.encryptedKey.length);
                        return result;
                    }

                    if (encryptionAlg.equals("RC2")) {
                        // RC2 needs the effective key bits parsed from the parameters.
                        result = KeyWrapper.unwrapRc2(this.encryptedKey, decryptionKey.getEncoded(), this.keyEncKeyBits, this.context);
                        return result;
                    }

                    if (!encryptionAlg.equals("DESEDE")) {
                        throw new CMSException("Unsupported Key Encryption Algorithm used.");
                    }

                    result = KeyWrapper.unwrapDesEde(this.encryptedKey, decryptionKey.getEncoded(), this.context);
                    return result;
                }

                throw new CMSException("Unsupported Key Encryption Algorithm used.");
            } catch (Exception e) {
                throw new CMSException(e);
            }
        } finally {
            // Released only when the AES path created the cipher, even if unwrapping failed.
            if (kwc != null) {
                kwc.releaseCipher();
            }

        }
    }

    @Override
    public byte[] getKekId() {
        return ByteUtil.copy(this.keyIdentifier);
    }

    @Override
    public Date getKekIdDate() {
        return this.kekIdDate;
    }

    @Override
    public byte[] getKekIdOtherAttr() {
        // Returns the other attribute's full encoding, or null when the parsed identifier had
        // none.
        return this.otherAttr == null ? null : ByteUtil.copy(this.otherAttr.getEncoded());
    }

    @Override
    public String getKekIdOtherAttrOId() {
        return this.otherAttrOid == null ? null : this.otherAttrOid.toString();
    }

    // Rethrows a checked exception from a constructor that does not declare it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
