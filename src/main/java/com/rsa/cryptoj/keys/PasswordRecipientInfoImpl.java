/*
 * Builds and reads a CMS PasswordRecipientInfo. On the sending side a password is turned into a
 * key-encryption key with PBKDF2, and that key wraps a content-encryption key. On the receiving
 * side an encoded recipient info is parsed and the content key is unwrapped again. The password
 * constructor feeds encodeRecipientInfo, which calls wrapKey (padKey, then two CBC passes) and
 * then buildParams; that order matters because wrapKey fills newSalt, which buildParams reads. The
 * parsing constructor fills salt, iterationCount, keyLength, prfName, keyWrapAlgorithm,
 * keyWrapSpec and encryptedKey. decrypt then reaches unwrapKey through either the password path or
 * the secret-key path.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.cms.CMSException;
import com.rsa.jsafe.cms.KeyContainer;
import com.rsa.jsafe.cms.PasswordRecipientInfo;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

//CHECKSTYLE:OFF
public class PasswordRecipientInfoImpl implements CmsRecipientInfoEncoder, PasswordRecipientInfo{

    private final String recipientInfoType = "PasswordRecipientInfo";
    private static final String ALGORITHM_IDENTIFIER_NAME = "AlgorithmIdentifier";
    private static final String PBKDF2_SHA512_NAME = "PBKDF2withSHA512";
    private static final String PBKDF2_SHA384_NAME = "PBKDF2withSHA384";
    private static final String PBKDF2_SHA256_NAME = "PBKDF2withSHA256";
    private static final String PBKDF2_SHA224_NAME = "PBKDF2withSHA224";
    private static final String PBKDF2_SHA1_NAME = "PBKDF2withSHA1";
    private static final String PBKDF2_SHA512_224_NAME = "PBKDF2withSHA512-224";
    private static final String PBKDF2_SHA512_256_NAME = "PBKDF2withSHA512-256";
    private static final String SHA1_NAME = "SHA1";
    private static final String NO_PADDING = "NoPadding";
    private static final String CBC_MODE = "CBC";
    private static final String PBKDF2_PARAMS_NAME = "PBKDF2-Params";
    /**
     * Iteration count used only when encoding; parsed input sets iterationCount instead, so the
     * two never mix.
     */
    private int iterations = DEFAULT_ITERATIONS;
    public static final int DEFAULT_ITERATIONS = 100000;
    /**
     * A fresh 16-byte salt is drawn on every wrap.
     */
    private static final int SALT_SIZE = 16;
    private static final Asn1Null NULL_VALUE = new Asn1Null();
    /**
     * AlgorithmIdentifier holding the HMAC-SHA512 OID with NULL parameters; setPrfAlgorithm reuses
     * it for PBKDF2withSHA512, matching the initial prfAlgorithmId/prfAlgorithm pair below.
     */
    private static final Asn1Value DEFAULT_PRF_ID = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.HMAC_SHA512_OID .toAsn1(), NULL_VALUE});
    public static final String DEFAULT_PRF_ALGORITHM = PBKDF2_SHA256_NAME;
    /**
     * Placed as the outer key-encryption algorithm OID, with the real wrap algorithm nested as its
     * parameters.
     */
    private static final ObjectIdentifier2 PASSWORD_RECIPIENT_OID = new ObjectIdentifier2("1.2.840.113549.1.9.16.3.9");

    /**
     * Key length in bits from the parsed keyLength field (octets times 8); stays 0 when the field
     * is absent, which decryptWithPassword treats as "not given".
     */
    private int keyLength;
    /**
     * Secret key factory name for decryption, assembled by parseDerivation.
     */
    private String prfName;
    private int iterationCount;
    private byte[] salt;
    /**
     * Salt of the most recent wrap, written by wrapKey and read by buildParams; it is null until
     * wrapKey has run.
     */
    private byte[] newSalt;
    private Asn1Value prfAlgorithmId = DEFAULT_PRF_ID;
    private String prfAlgorithm = "PBKDF2withSHA512";
    private SecurityContext context;
    /**
     * Set when the optional [0] derivation field is absent; only a supplied secret key can decrypt
     * then.
     */
    private boolean derivationMissing;
    private AlgorithmInfo keyWrapAlgorithm;
    private AlgorithmParameterSpec keyWrapSpec;
    private byte[] encryptedKey;
    /**
     * Normalized copy of the password, set only by the encoding constructor.
     */
    private char[] password;

    /**
     * Validation runs before normalizing, so a null or empty password or a null prf gives
     * CMSException. An unknown prf name gives IllegalArgumentException from setPrfAlgorithm.
     * iterations is stored unchecked.
     */
    public PasswordRecipientInfoImpl(char[] password, String prf, int iterations) throws CMSException{
        super();
        validatePassword (password, prf);
        this.password = ByteUtil.normalize(password);
        setPrfAlgorithm(prf);
        this.iterations = iterations;
    }
    /**
     * Parses an encoded PasswordRecipientInfo and keeps the context for later cipher and factory
     * lookups.
     */
    public PasswordRecipientInfoImpl(Asn1Value value, SecurityContext context){
        super();
        // CMSException is passed on unchecked so that this constructor declares no exceptions
        try {
            this.context = context;
            // The derivation AlgorithmIdentifier is optional and sits under explicit context tag
            // [0].
            Asn1Value derivationAlgorithmIdentifierValue = value.withExplicitTag(Asn1Util.contextTag(0));
            if (derivationAlgorithmIdentifierValue != null) {
                parseDerivation(derivationAlgorithmIdentifierValue);
            } else {
                derivationMissing = true;
            }
            // The keyEncryptionAlgorithm's parameters are themselves an AlgorithmIdentifier, the
            // nested one written by encodeRecipientInfo, so they are rebuilt and their OID is
            // looked up to find the actual wrap algorithm.
            Asn1Value keyWrapAlgIdentifierValue = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new AlgorithmIdentifier(value.withName("keyEncryptionAlgorithm")).getParameters(), 0);
            AlgorithmIdentifier keyWrapAlgorithmIdentifier = new AlgorithmIdentifier(keyWrapAlgIdentifierValue);
            keyWrapAlgorithm = AlgorithmTable.findByOid(keyWrapAlgorithmIdentifier.getOid());
            keyWrapSpec = keyWrapAlgorithm.decodeParameterSpec(null, keyWrapAlgorithmIdentifier.getParameters());
            Asn1OctetString encryptedKeyValues = (Asn1OctetString) value.withName("encryptedKey");
            if (encryptedKeyValues == null){
                throw new CMSException("The encryption key is not part of the PasswordRecipientInfoInternal ASN1Value passed in as input");
            }
            encryptedKey = encryptedKeyValues.getOctets();
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so a CMSException reaches the caller even
            // though this constructor declares none.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * PBKDF2-Params in order: salt, iteration count, keyLength passed as null, prf. For
     * PBKDF2withSHA1 prfAlgorithmId is null too, so both optional fields are given as null.
     */
    private Asn1Value buildParams(){
        return Asn1Util.build(PBKDF2_PARAMS_NAME, new Object[]{ new Asn1OctetString(newSalt), new Asn1Integer(iterations) , null, prfAlgorithmId });
    }
    private void parseDerivation(Asn1Value value) throws CMSException{
        ObjectIdentifier2 oid = (ObjectIdentifier2) value.withName("algorithm");
        // The name must start with PBKDF2, ignoring case. Otherwise a CMSException reports it,
        // printing "null" when the OID is unknown.
        String derivationName = AlgorithmMapper.signatureName(oid, null);
        if (derivationName != null && derivationName.toUpperCase().startsWith("PBKDF2")){
            Asn1Value derivationParametersPBKDF2 = value.elementAt (1);
            if (derivationParametersPBKDF2 == null){
                throw new CMSException("The parameters component of Derivation Algorithm Identifier not found");
            }
            // The parameters are re-encoded and parsed against the PBKDF2-Params template so their
            // fields can be read by name.
            Asn1Value pbkdf2Params = Asn1Util.parse(PBKDF2_PARAMS_NAME, Asn1Util.encode(derivationParametersPBKDF2));
            Asn1Value saltValue = pbkdf2Params.elementAt (0);
            if (saltValue instanceof Asn1OctetString){
                salt = ((Asn1OctetString) saltValue).getOctets();
            } else {
                throw new CMSException("The salt component has to be specified as an OCTET STRING");
            }
            iterationCount = ((Asn1Integer) pbkdf2Params.withName("iterationCount")).intValue();
            if (pbkdf2Params.withName("keyLength") != null){
                // keyLength is stored in octets, so 16 becomes 128 bits.
                keyLength = ((Asn1Integer) pbkdf2Params.withName("keyLength")).intValue ()*8;
            }
            Asn1Value prfValues = pbkdf2Params.withName("prf");
            // When no prf is present the name defaults to SHA1, giving for example "PBKDF2" +
            // "With" + "SHA1" = "PBKDF2WithSHA1".
            String internalName = SHA1_NAME;
            if (prfValues != null){
                // The first four characters of the prf identifier's name are dropped before the
                // suffix is appended.
                internalName = new AlgorithmIdentifier(prfValues).getName().substring (4);
            }
            prfName = derivationName + "With" + internalName;
        }else{
            throw new CMSException("The algorithm "+derivationName+ " is not supported. Only PBKDF2 algorithm supported.");
        }
    }
    /**
     * Matches ignoring case but always stores the canonical constant. PBKDF2withSHA1 leaves
     * prfAlgorithmId null; any other name throws.
     */
    private void setPrfAlgorithm(String prf){

        if (prf.equalsIgnoreCase(PBKDF2_SHA512_NAME)){
            prfAlgorithmId = DEFAULT_PRF_ID;
            prfAlgorithm = PBKDF2_SHA512_NAME;
        } else if (prf.equalsIgnoreCase(PBKDF2_SHA384_NAME)){
            prfAlgorithmId = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.HMAC_SHA384_OID.toAsn1(), NULL_VALUE});
            prfAlgorithm = PBKDF2_SHA384_NAME;
        } else if (prf.equalsIgnoreCase(PBKDF2_SHA256_NAME)){
            prfAlgorithmId = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.HMAC_SHA256_OID.toAsn1(), NULL_VALUE});
            prfAlgorithm = PBKDF2_SHA256_NAME;
        } else if (prf.equalsIgnoreCase(PBKDF2_SHA224_NAME)){
            prfAlgorithmId = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.HMAC_SHA224_OID.toAsn1(), NULL_VALUE});
            prfAlgorithm = PBKDF2_SHA224_NAME;
        } else if (prf.equalsIgnoreCase(PBKDF2_SHA1_NAME)){
            prfAlgorithmId = null;
            prfAlgorithm = PBKDF2_SHA1_NAME;
        } else if (prf.equalsIgnoreCase(PBKDF2_SHA512_224_NAME)){
            prfAlgorithmId = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.HMAC_SHA512_224_OID.toAsn1(), NULL_VALUE});
            prfAlgorithm = PBKDF2_SHA512_224_NAME;
        } else if (prf.equalsIgnoreCase(PBKDF2_SHA512_256_NAME)){
            prfAlgorithmId = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.HMAC_SHA512_256_OID.toAsn1(), NULL_VALUE});
            prfAlgorithm = PBKDF2_SHA512_256_NAME;
        } else {
            throw new IllegalArgumentException(prf+" is not a valid PRF algorithm");
        }
    }
    private void validatePassword(char[] password, String prf)throws CMSException {
        if ((password == null) || (password.length == 0) || (prf == null) ){
            throw new CMSException("Password and PRF algorithm cannot be empty.");
        }
    }
    /**
     * Undoes wrapKey's two CBC passes. length is the key size in bits, passed on to
     * createParameterSpec. The ciphertext must hold at least two blocks, because the
     * second-to-last block is read. Example with 16-byte blocks and 32 bytes of ciphertext: block
     * 1 is decrypted with block 0 as IV, which recovers the last block of the first-pass output.
     * That block is then the IV for decrypting block 0. A final pass with the real IV from
     * keyWrapSpec yields the padded key.
     */
    private byte[] unwrapKey(SecretKey key, int length) throws CMSException{
        byte[] decrypted = null;
        BaseCipherSpi decryptor = null;
        try {
            decryptor = (BaseCipherSpi) ServiceFactory.createCipher(keyWrapAlgorithm.getAlgorithmName(), context, CipherProvider.allowed);
            decryptor.engineSetMode(CBC_MODE);
            decryptor.engineSetPadding(NO_PADDING);
            int algBlockSize = keyWrapAlgorithm.getBlockSize();
            int blockCount = encryptedKey.length / algBlockSize;
            byte[] combo = new byte[encryptedKey.length];
            byte[] ievCalc = new byte[algBlockSize];
            System.arraycopy(encryptedKey, (blockCount - 2) * algBlockSize, ievCalc, 0, ievCalc.length);
            decryptor.engineInit(Cipher.DECRYPT_MODE, key, keyWrapAlgorithm.createParameterSpec(length, ievCalc), null);
            decryptor.engineUpdate(encryptedKey, algBlockSize * (blockCount - 1), algBlockSize, combo, algBlockSize * (blockCount - 1));
            System.arraycopy(combo, algBlockSize * (blockCount - 1), ievCalc, 0, ievCalc.length);
            decryptor.engineInit(Cipher.DECRYPT_MODE, key, keyWrapAlgorithm.createParameterSpec(length, ievCalc), null);
            decryptor.engineUpdate(encryptedKey, 0, encryptedKey.length - algBlockSize, combo, 0);
            decryptor.engineInit(Cipher.DECRYPT_MODE, key, keyWrapSpec, null);
            byte[] b = decryptor.engineUpdate(combo, 0, encryptedKey.length);
            // Checks the padKey layout. The length byte must lie between 5 and total length minus
            // 4, and bytes 1-3 must be complements of key bytes 4-6. A length byte above 127 is
            // negative as a Java byte, so it fails the first test.
            if ((b[0] < 5) || (b[0] > encryptedKey.length - 4) || (b[1] != (byte)~b[4]) || (b[2] != (byte)~b[5]) || (b[3] != (byte)~b[6]) ) {
                  throw new CMSException("Unsuccessful in unwrapping the Content Encryption Key");
            }

            int cekLen = b[0];

            decrypted = new byte[cekLen];
            System.arraycopy(b, 4, decrypted, 0, cekLen);

        } catch (Exception e) {
                // Every failure, including the check above, leaves as a new CMSException wrapping
                // the cause.
                throw new CMSException(e);
        } finally {
            // The cipher is released on success and on failure alike.
            if (decryptor != null)
                decryptor.releaseCipher();
        }
        return decrypted;
    }
    /**
     * Derives a key-encryption key from the password, a fresh salt and iterations, then encrypts
     * the padded key twice in CBC. The cipher is not re-initialized between passes, so the second
     * pass continues the chain from the first pass's last ciphertext block. unwrapKey relies on
     * exactly this.
     */
    private byte[] wrapKey(SecretKey key, AlgorithmInfo algInfo, int keyLength, AlgorithmParameterSpec paramSpec, SecureRandom rand, char[] password, SecurityContext context){
        AbstractSecretKeyFactory keyFactory = null;
        BaseCipherSpi cipher = null;
        try {
            keyFactory = ServiceFactory.createSecretKeyFactory (prfAlgorithm, context, CipherProvider.allowed, null);
        } catch (NoSuchAlgorithmException e) {
            // a missing factory fails below as a NullPointerException
        }

        // The salt is kept in newSalt so buildParams can encode the same value.
        newSalt = new byte[SALT_SIZE];
        rand.nextBytes(newSalt);
        SecretKey tempKey;
        // A keyLength of 0 falls back to the wrap algorithm's default key size.
        if (keyLength == 0){
            keyLength = algInfo.getKeySize();
        }
        PBEKeySpec keyMaterialSpec = new PBEKeySpec(password, newSalt, iterations, keyLength);
        try {
            tempKey = keyFactory.engineGenerateSecret (keyMaterialSpec);
        } catch (InvalidKeySpecException e) {
            throw new RuntimeException();
        } catch (NullPointerException e) {
            throw new RuntimeException();
        }

        // The derived bytes are relabelled as a key for the wrap algorithm.
        SecretKeySpec keySpec = new SecretKeySpec(tempKey.getEncoded(), algInfo.getAlgorithmName());
        try {
            cipher = (BaseCipherSpi) ServiceFactory.createCipher(algInfo.getAlgorithmName(), context, CipherProvider.allowed);
            cipher.engineSetMode(CBC_MODE);
            cipher.engineSetPadding(NO_PADDING);
            cipher.engineInit(Cipher.ENCRYPT_MODE, keySpec, paramSpec, rand);
            byte[] newKey = padKey(key, algInfo, rand);
            byte[] e1 = cipher.engineUpdate(newKey, 0, newKey.length);
            // Second pass over the first pass's output, with the same length.
            return cipher.engineUpdate(e1, 0, newKey.length);

        } catch (Exception e) {
            throw new RuntimeException();
        }finally {
            if (cipher != null)
                cipher.releaseCipher();
        }

    }

    /**
    * pad the encoded key in the following format
    *   byte       name
    *   -----      ----
    *     0        length of the encoded key
    *    1-3       complement of the first three bytes of the encoded key
    *     4-       the encoded key
    *    tail      random pad bytes, at least two blocks in total
    */

    private byte[] padKey(SecretKey key, AlgorithmInfo algInfo, SecureRandom rand) {
        // Example with a 16-byte key and 16-byte blocks: newKeyLen 20, padLen 12, total 32. With a
        // 12-byte key the sum 16 is already aligned, so padLen becomes a whole block, giving 32. A
        // 1-byte key with 8-byte blocks gives total 8, which is raised to the two-block minimum of
        // 16.
        byte asn1Bytes[] = key.getEncoded();
        int blockSize = algInfo.getBlockSize();
        int newKeyLen = asn1Bytes.length + 4;
        int padLen = blockSize - (newKeyLen % blockSize);
        int keyTotalLen = newKeyLen + padLen;
        if (keyTotalLen < (blockSize * 2)) {
            padLen += blockSize;
            keyTotalLen += blockSize;
        }
        byte newKey[] = new byte[keyTotalLen];
        // The length is cast to one byte. Reading asn1Bytes[0..2] requires an encoded key of at
        // least three bytes.
        newKey[0] = (byte) asn1Bytes.length;
        newKey[1] = (byte) ~asn1Bytes[0];
        newKey[2] = (byte) ~asn1Bytes[1];
        newKey[3] = (byte) ~asn1Bytes[2];
        System.arraycopy(asn1Bytes, 0 , newKey , 4 , asn1Bytes.length);
        byte[] temp = new byte[padLen];
        rand.nextBytes(temp);
        System.arraycopy(temp, 0 , newKey , newKeyLen , temp.length);
        return newKey;
    }

    /**
     * Wrap algorithm choice: an unknown transform falls back to AES-256 CBC, and RC2 is replaced
     * by AES-128 CBC. wrapKey must run before buildParams so that newSalt holds the salt actually
     * used.
     */
    @Override
    public Asn1Value encodeRecipientInfo(SecretKey key, String algorithmName, int keyLength,
                                         SecureRandom rand, SecurityContext context) throws CMSException{

        // CMS version 0 is written for this recipient type.
        Asn1Value version = new Asn1Integer(CmsVersion.V0.getValue());
        AlgorithmInfo algInfo = AlgorithmTable.findByTransform(algorithmName, keyLength);
        AlgorithmParameterSpec paramSpec;
        if (algInfo == null){
            algInfo = AlgorithmInfo.AES_CBC_256;
            keyLength = 256;
        } else if (algInfo.getOid() == ObjectIdentifier.RC2_CBC){
            algInfo  = AlgorithmInfo.AES_CBC_128;
            keyLength = 128;
        }
        int newKeyLen = keyLength;
        paramSpec = algInfo.generateParameterSpec(new int[] {keyLength}, rand);
        byte[] encryption  =  wrapKey(key, algInfo, newKeyLen, paramSpec, rand, password, context);
        Asn1Value keyAlgIdentifier = AlgorithmTable.toAlgorithmIdentifier(algInfo.getOid(), paramSpec, null);
        // Nests the wrap algorithm's identifier as the parameters of PASSWORD_RECIPIENT_OID; the
        // parsing constructor unpacks this nesting.
        keyAlgIdentifier = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ PASSWORD_RECIPIENT_OID.toAsn1(), keyAlgIdentifier });
        Asn1OctetString encryptedKeyValue = new Asn1OctetString(encryption);
        Asn1Value prfId;
        Asn1Value pbeDerivationAlgorithmIdentifier = Asn1Util.build(ALGORITHM_IDENTIFIER_NAME, new Object[]{ ObjectIdentifier.PBKDF2_OID.toAsn1(), buildParams() });
        // The derivation identifier goes under context tag [0], where the parsing constructor
        // looks for it.
        prfId = pbeDerivationAlgorithmIdentifier.getFieldTag(Asn1Util.contextTag(0));
        Asn1Value recipientInfoValues = Asn1Util.build(recipientInfoType, new Object[]{ version,  prfId,
                                                                   keyAlgIdentifier, encryptedKeyValue});
        // Context tag [3] is the tag CMS RecipientInfo uses for the password alternative.
        recipientInfoValues = recipientInfoValues.getFieldTag(Asn1Util.contextTag(3));

        return recipientInfoValues;

    }


	/**
	 * A password takes priority over a secret key. When the container holds neither, CMSException
	 * is thrown.
	 */
	@Override
	public byte[] decrypt(KeyContainer keyContainer) throws CMSException {

        char[] password = keyContainer.getPassword();
        if (password != null){
            return decryptWithPassword(password);
        } else {
            SecretKey tempSK = keyContainer.getSecretKey();
            if (tempSK != null){
                return decryptWithSecretKey(tempSK);
            }
        }
        throw new CMSException("Invalid decryption key for PasswordRecipientInfo" +
                ", expected eitherchar[] password or byte[] secretKeyBytes.");
	}
	/**
	 * The supplied key is used directly as the key-encryption key. Its size in bits comes from its
	 * encoding, so 32 bytes give 256.
	 */
	public byte[] decryptWithSecretKey(SecretKey key) throws CMSException {


        SecretKey decryptionKey = new SecretKeySpec(key.getEncoded(), keyWrapAlgorithm.getAlgorithmName());
        return unwrapKey(decryptionKey, key.getEncoded().length*8);
	}
	/**
	 * Re-derives the key-encryption key from the password with the parsed salt, iterationCount and
	 * prfName, then unwraps.
	 */
	public byte[] decryptWithPassword(char[] password) throws CMSException {

        byte[] decrypted = null;
        try {
            if (derivationMissing){
                throw new CMSException("The key encryption key needs to be provided. Use method decryptSecretKey(SecretKey) instead.");
            }
            AbstractSecretKeyFactory keyFactory = ServiceFactory.createSecretKeyFactory (prfName, context, CipherProvider.allowed, null);
            int keyLength;
            // Only RC2 honours a parsed keyLength; every other algorithm uses its default key
            // size.
            if (keyWrapAlgorithm == AlgorithmInfo.RC2_CBC){
                if(this.keyLength != 0){
                    keyLength = this.keyLength;
                } else {
                    keyLength = keyWrapAlgorithm.getKeySize();
                }
            } else {
                keyLength = keyWrapAlgorithm.getKeySize();
            }

            PBEKeySpec keySpec = new PBEKeySpec(password, salt, iterationCount, keyLength);
            try {
                SecretKey tempKey = keyFactory.engineGenerateSecret(keySpec);
                SecretKey decryptionKey = new SecretKeySpec(tempKey.getEncoded(), keyWrapAlgorithm.getAlgorithmName());
                decrypted = unwrapKey(decryptionKey, keyLength);
            }
            catch(CMSException ex){
                if (keyWrapAlgorithm == AlgorithmInfo.DESEDE_CBC_192){
                    int newLength = 128;
                    PBEKeySpec newKeySpec = new PBEKeySpec(password, salt, iterationCount, newLength);
                    SecretKey tempKey = keyFactory.engineGenerateSecret(newKeySpec);
                    SecretKey decryptionKey = new SecretKeySpec(tempKey.getEncoded(), keyWrapAlgorithm.getAlgorithmName());
                    decrypted = unwrapKey(decryptionKey, newLength);

                } else if (keyWrapAlgorithm == AlgorithmInfo.RC2_CBC && this.keyLength == 0){
                    int newLength = 64;
                    PBEKeySpec newKeySpec = new PBEKeySpec(password, salt, iterationCount, newLength);
                    SecretKey tempKey = keyFactory.engineGenerateSecret(newKeySpec);
                    SecretKey decryptionKey = new SecretKeySpec(tempKey.getEncoded(), keyWrapAlgorithm.getAlgorithmName());
                    decrypted = unwrapKey(decryptionKey, newLength);
                } else{
                    throw ex;
                }
            }

        } catch (Exception ex) {
                // Every exception here is wrapped in a new CMSException, including the one thrown
                // for derivationMissing.
                throw new CMSException(ex);

        }
        return decrypted;
	}

    /**
     * The unchecked cast is erased at runtime. At the call site T is inferred as RuntimeException,
     * so a checked throwable passes without being declared; the return type lets callers write
     * "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
