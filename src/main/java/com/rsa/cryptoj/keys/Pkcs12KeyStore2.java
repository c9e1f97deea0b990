/*
 * Implements a PKCS #12 key store. Loading decodes a PFX and walks each content info in its
 * authenticated safe, which is either plain Data or password-encrypted EncryptedData, and turns
 * certificate bags and key bags into entries in an in-memory alias map; a collector then assembles
 * certificate chains, and the MAC over the authenticated-safe bytes is checked last. Private keys
 * stay encrypted in memory, and engineGetKey decrypts them on demand with the caller's password.
 * Storing splits entries into key bags, placed in a plain Data content, and certificate bags,
 * placed in an encrypted content, then builds the PFX and can append a MAC. New encryption uses
 * PBES2 or PKCS12PBE according to a global setting that is read on every use, and held keys under
 * the other scheme are converted while storing.
 */
package com.rsa.cryptoj.keys;

import com.rsa.jsafe.provider.SensitiveData;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Pkcs12KeyStore2 extends KeyStoreSpi {
    private static final int iv_length = 8;
    private static final String err_add_key = "Error adding key to KeyStore ";
    private static final String err_decrypt_key = "Could not decrypt key: ";
    private static final String DIGEST_ALGORITHM = "SHA1";
    private static final String HMAC_ALGORITHM = "HmacPKCS12PBE";
    private static final String PBE_ALGORITHM = "PKCS12PBE";
    private static final String err_invalid_password = "Invalid password.";
    private static final String err_password_required = "Password required.";
    private static final String err_decode_pkcs12 = "Error decoding PKCS 12 input.";
    private static final String err_public_key_protection = "Key store does not support public-key protection of data.";
    private static final String err_decrypt_data = "Could not decrypt data.";
    /**
     * Static, so one counter is shared by every instance. It starts at 0 and names bags that carry
     * no friendly name, giving "0", "1" and so on across all loads in the process.
     */
    private static int aliasCounter;
    /**
     * lastDate and dateOffset are state for nextDate, which uses them to hand out strictly
     * increasing creation dates within one instance.
     */
    private Date lastDate;
    /**
     * Alias-to-StoreEntry map that every engine method reads and writes. engineLoad clears it, and
     * engineStore serializes it.
     */
    private final EntryMap entries = new EntryMap(this);
    private long dateOffset = 1;
    private final SecurityContext libraryContext;
    private final List providers;
    /**
     * Builds X509Certificate objects from the DER bytes found in certificate bags, using the same
     * context and providers as the rest of the store.
     */
    private final MultiFormatCertificateFactory certFactory;

    public Pkcs12KeyStore2(SecurityContext libraryContext, List providers) {
        this.libraryContext = libraryContext;
        this.providers = providers;
        this.certFactory = new MultiFormatCertificateFactory(libraryContext, providers);
    }

    /**
     * Builds a CertBag from the X.509 certificate type OID and the certificate's DER encoding,
     * wrapped in an OCTET STRING with explicit context tag [0].
     */
    private Asn1Value buildCertBag(CertificateEntry entry) throws CertificateEncodingException {
        Object[] value = {ObjectIdentifier.X509_CERT.toObjectIdentifier(), Asn1Util.build(OctetStringType.OCTET_STRING.withExplicitTag(Asn1Util.contextTag(0)), (Object) entry.getCertificate().getEncoded())};
        return Asn1Util.build("CertBag", value);
    }

    /**
     * Only two entry kinds are expected: anything that is not a ProtectedKeyEntry is cast to
     * CertificateEntry.
     */
    private Asn1Value encodeEntry(StoreEntry entry, char[] pass) throws IOException, CertificateEncodingException {
        return entry instanceof ProtectedKeyEntry ? encodeKeyBag((ProtectedKeyEntry) entry, pass) : buildCertBag((CertificateEntry) entry);
    }

    private Asn1Value encodeKeyBag(ProtectedKeyEntry key, char[] pass) throws IOException {
        // Re-encrypt the key if it is protected with a different scheme than the one configured for output.
        if (getEncryptionMode() == ObjectIdentifier.PBES2 && (key.getPbeParams() instanceof Pkcs12PbeParams)) {
            // Converts a key held under PKCS12PBE to PBES2. It decrypts with the key's own salt
            // and count, then encrypts again with the same salt and count and a fresh IV. The
            // store password is used as the key password, so this decryption succeeds only if the
            // two match; otherwise pbeDecrypt throws an IOException. The entry is changed in
            // place, so it stays in the new scheme after the store.
            try {
                Pkcs12PbeParams pkcs12Parameters = (Pkcs12PbeParams) key.getPbeParams();
                byte[] b = pbeDecrypt("PKCS12PBE", key.getAlgorithmOid().toString(), pkcs12Parameters.getSalt(), pkcs12Parameters.getIterationCount(), pass, key.getEncodedKey());
                byte[] iv = randomIv();
                key.setEncodedKey(pbes2Encrypt(pkcs12Parameters.getSalt(), pkcs12Parameters.getIterationCount(), pass, b, iv));
                key.setPbes2Params(new Pbes2Params(pkcs12Parameters.getSalt(), pkcs12Parameters.getIterationCount(), iv));
                SensitiveData.clear(b);
            } catch (NoSuchAlgorithmException e) {
                throw new IOException(e.getMessage());
            }
        }
        // The reverse conversion, from PBES2 to PKCS12PBE, which needs no IV. The encoded key
        // length is in bytes and is turned into bits here; -1 lets cipherPbe take the cipher's
        // default key size.
        if (getEncryptionMode() == ObjectIdentifier.PKCS12_PBE && (key.getPbeParams() instanceof Pbes2Params)) {
            try {
                Pbes2Params pBES2Parameters = (Pbes2Params) key.getPbeParams();
                byte[] b2 = pbes2Decrypt(pBES2Parameters.getPrfName(), pBES2Parameters.getCipherName(), pBES2Parameters.getSalt(), pBES2Parameters.getIterationCount(), pass, key.getEncodedKey(), pBES2Parameters.getIv(), pBES2Parameters.getKeyLength() > 0 ? pBES2Parameters.getKeyLength() * 8 : -1);
                key.setEncodedKey(pbeEncrypt(ObjectIdentifier.PKCS12_PBE, pBES2Parameters.getSalt(), pBES2Parameters.getIterationCount(), pass, b2));
                key.setPkcs12Params(new Pkcs12PbeParams(pBES2Parameters.getSalt(), pBES2Parameters.getIterationCount()));
                SensitiveData.clear(b2);
            } catch (NoSuchAlgorithmException e2) {
                throw new IOException(e2.getMessage());
            }
        }
        // After any conversion getPbeParams reflects the current scheme. encodeEncryptedData still
        // picks the AlgorithmIdentifier layout from the configured mode, and under PBES2 it draws
        // a fresh IV only when the entry's IV is null.
        Object[] value = {encodeEncryptedData(key.getPbeParams().getSalt(), key.getPbeParams().getIterationCount(), key.getPbeParams().getIv()), key.getEncodedKey()};
        return Asn1Util.build("EncryptedPrivateKeyInfo", value);
    }

    /**
     * Wraps every entry in a SafeBag that shares the single bagId given, tags the bag value [0],
     * and attaches a friendly name plus an optional local key ID. Callers pass lists that hold
     * only one entry kind.
     */
    private Asn1Value encodeSafeContents(List entries, ObjectIdentifier2 bagId, char[] pass) throws IOException, CertificateEncodingException {
        List bagContents = new ArrayList();
        for (Object obj : entries) {
            StoreEntry e = (StoreEntry) obj;
            Object[] value = {bagId.toObjectIdentifier(), encodeEntry(e, pass).withTag(Asn1Util.contextTag(0)), bagAttributes(e)};
            bagContents.add(Asn1Util.build("SafeBag", value));
        }
        return Asn1Util.build("SafeContents", bagContents);
    }

    /**
     * Encrypts the certificate SafeContents as a whole under the store password. It uses a fresh
     * 20-byte salt, 1024 iterations, and an 8-byte IV when the mode is PBES2.
     */
    private Asn1Value encryptSafeBags(List entries, char[] pass) throws IOException, CertificateEncodingException {
        Asn1Value safeContents = encodeSafeContents(entries, ObjectIdentifier.CERT_BAG, pass);
        byte[] salt = randomSalt();
        byte[] iv = randomIv();
        byte[] encrypted = encryptWith(getEncryptionMode(), salt, 1024, pass, Asn1Util.encodeBytes(safeContents), iv);
        // EncryptedData version 0. Its encryptedContentInfo names Data as the content type,
        // carries the same salt, count and IV that were just used for encryption, and puts the
        // ciphertext in an OCTET STRING tagged [0].
        Asn1Value encryptedData = Asn1Util.build("EncryptedData", new Object[]{0, new Object[]{ObjectIdentifier.DATA.toObjectIdentifier(), encodeEncryptedData(salt, 1024, iv), Asn1Util.build((AsnType) OctetStringType.OCTET_STRING, (Object) encrypted).getFieldTag(Asn1Util.contextTag(0))}});
        Object[] conentValue = {ObjectIdentifier.ENCRYPTED_DATA.toObjectIdentifier(), encryptedData.withTag(Asn1Util.contextTag(0))};
        return Asn1Util.build("ContentInfo", conentValue);
    }

    private Asn1Value encodeEncryptedData(byte[] salt, int iterations, byte[] iv) throws IOException {
        return getEncryptionMode() == ObjectIdentifier.PBES2 ? Pbes2Params.createAlgorithmIdentifier(salt, iterations, iv == null ? randomIv() : iv) : Pkcs12PbeParams.createAlgorithmIdentifier(salt, iterations);
    }

    /**
     * The alias comes from the bag's friendly name, lowercased, or from the shared counter when
     * there is none. The key ID is the localKeyId attribute and may be null.
     */
    private ProtectedKeyEntry wrapKeyInfo(byte[] key, Asn1Value bagAttributes) {
        Object[] attributes = parseBagAttributes(bagAttributes);
        String alias = aliasOrDefault((String) attributes[0]);
        byte[] keyId = (byte[]) attributes[1];
        return new ProtectedKeyEntry(alias, key, keyId);
    }

    /**
     * Reads only the privateKeyAlgorithm field of the decrypted PKCS#8 structure. Bytes that fail
     * to decode are reported as an unrecoverable key, which is what a wrong password usually
     * yields here.
     */
    private String keyAlgorithmName(byte[] privateKeyInfoBytes) throws UnrecoverableKeyException {
        try {
            Asn1Value keyInfo = Asn1Util.decode("PrivateKeyInfo", privateKeyInfoBytes, 0);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(keyInfo.withName("privateKeyAlgorithm"));
            return algId.getName();
        } catch (Asn1Exception e) {
            throw new UnrecoverableKeyException("Key was not a valid PrivateKey.");
        }
    }

    /**
     * A Data content holds a SafeContents in an OCTET STRING and is loaded with key bags disabled,
     * so unencrypted KeyBags found there are ignored. An EncryptedData content is read only when a
     * password is given and is skipped without error otherwise. Any other content type is
     * rejected.
     */
    private void loadContentInfo(Asn1Value info, char[] pass, CertChainCollector collector) throws IOException, NoSuchAlgorithmException {
        ObjectIdentifier2 oid = (ObjectIdentifier2) info.withName("contentType");
        byte[] contents = ((AnyValue) info.withName("content")).getEncoded();
        if (oid.equals(ObjectIdentifier.DATA.toObjectIdentifier())) {
            byte[] b = ((Asn1OctetString) Asn1Util.decode("Data", contents, 0)).getBytes();
            loadSafeContents(b, collector, pass, false);
        } else {
            if (!oid.equals(ObjectIdentifier.ENCRYPTED_DATA.toObjectIdentifier())) {
                throw new IOException(err_public_key_protection);
            }
            if (pass != null) {
                loadAuthenticatedSafe(contents, pass, collector);
            }
        }
    }

    /**
     * Only X.509 certificate bags are handled; bags of any other certificate type are skipped
     * without error.
     */
    private void loadCertBag(AnyValue bagValue, Asn1Value bagAttributes, CertChainCollector collector) throws IOException {
        Asn1Value certBag = Asn1Util.decode("CertBag", bagValue.getEncodedCopy(), 0);
        if (((ObjectIdentifier2) certBag.withName("certId")).equals(ObjectIdentifier.X509_CERT.toObjectIdentifier())) {
            ByteBuffer value = ((AnyValue) certBag.withName("certValue")).toByteBuffer();
            // The buffer is prepared by Asn1Util.flipForRead before its remaining bytes are copied
            // out as the certificate's DER encoding.
            Asn1Util.flipForRead(value);
            byte[] data = new byte[value.remaining()];
            value.get(data);
            X509Certificate cert;
            try {
                cert = (X509Certificate) this.certFactory.engineGenerateCertificate(new ByteArrayInputStream(data));
            } catch (CertificateException e) {
                throw new IOException("Error loading certificate into keystore.");
            }
            Object[] attributes = parseBagAttributes(bagAttributes);
            String temp = aliasOrDefault((String) attributes[0]);
            byte[] keyId = (byte[]) attributes[1];
            CertificateEntry certEntry = new CertificateEntry(cert, temp, keyId);
            // Certificates go to the collector, not straight into entries. collectEntries later
            // links them into the key entries' chains, so chains can cross content infos.
            collector.addCertificate(certEntry);
        }
    }

    /**
     * A shrouded key stays encrypted exactly as read. loadKeyInfo records the scheme and
     * parameters from its AlgorithmIdentifier so engineGetKey can decrypt it later. Any failure,
     * whatever its type, becomes a generic IOException without the cause.
     */
    private void loadShroudedKeyBag(AnyValue bagValue, Asn1Value bagAttributes) throws IOException {
        try {
            Asn1Value shroudedKeyBag = Asn1Util.decode("PKCS8ShroudedKeyBag", bagValue.getEncodedCopy(), 0);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(shroudedKeyBag.withName("encryptionAlgorithm"));
            byte[] b = ((Asn1OctetString) shroudedKeyBag.withName("encryptedData")).getBytes();
            ProtectedKeyEntry keyEntry = wrapKeyInfo(b, bagAttributes);
            // The entry is stored only when getAttributes returns non-null; otherwise the bag is
            // dropped without error.
            if (keyEntry.getAttributes() != null) {
                keyEntry.loadKeyInfo(algId);
                this.entries.putEntry(keyEntry.getAlias(), keyEntry);
            }
        } catch (Exception e) {
            throw new IOException("Error loading key into keystore.");
        }
    }

    /**
     * An unencrypted PKCS#8 KeyBag is encrypted at once under the store password, with a fresh
     * salt, 1024 iterations and a mode-dependent IV. After that it is held like any shrouded key.
     * On the loadAuthenticatedSafe path the password is non-null.
     */
    private void loadKeyBag(AnyValue bagValue, Asn1Value bagAttributes, char[] pass) throws IOException {
        try {
            byte[] salt = randomSalt();
            byte[] iv = randomIv();
            ProtectedKeyEntry keyEntry = wrapKeyInfo(encryptWith(getEncryptionMode(), salt, 1024, pass, bagValue.getEncodedCopy(), iv), bagAttributes);
            if (keyEntry.getAttributes() != null) {
                keyEntry.setEncryptionParams(getEncryptionMode(), salt, 1024, iv);
                this.entries.putEntry(keyEntry.getAlias(), keyEntry);
            }
        } catch (Exception e) {
            throw new IOException("Error loading key into keystore.");
        }
    }

    /**
     * Recomputes the PKCS #12 MAC over the exact authenticated-safe bytes. If the iteration count
     * is absent it defaults to 1. MessageDigest.isEqual compares in time independent of where the
     * bytes differ. A mismatch carries an UnrecoverableKeyException as its cause, so callers can
     * tell it apart from a format error.
     */
    private void verifyMac(byte[] authSafe, Asn1Value macData, char[] pass) throws IOException, NoSuchAlgorithmException {
        if (pass == null) {
            throw new IOException(err_password_required);
        }
        String digestAlgorithm = new AlgorithmIdentifier(macData.withName("mac").withName("digestAlgorithm")).getName();
        byte[] digest = ((Asn1OctetString) macData.withName("mac").withName("digest")).getBytes();
        byte[] salt = ((Asn1OctetString) macData.withName("macSalt")).getBytes();
        Asn1Integer itK = (Asn1Integer) macData.withName("iterations");
        int iterations = itK == null ? 1 : itK.intValue();
        byte[] expected = computeMac(authSafe, digestAlgorithm, salt, iterations, pass);
        if (!java.security.MessageDigest.isEqual(digest, expected)) {
            IOException ioe = new IOException("Failed PKCS12 integrity checking.");
            ioe.initCause(new UnrecoverableKeyException());
            throw ioe;
        }
    }

    private byte[] randomBytes(int count) {
        byte[] ret = new byte[count];
        RandomSource.forContext(this.libraryContext).nextBytes(ret);
        return ret;
    }

    /**
     * Shared PBES2 engine. A secret-key factory named pbeName derives keyLen bits from the
     * password, salt and count. Those bytes are rebuilt as a key for the algorithm part of input,
     * and the cipher's mode and padding come from the same string. mode follows the javax.crypto
     * Cipher constants: 1 encrypts and 2 decrypts. For example, pbes2Encrypt passes
     * "DES_EDE/CBC/PKCS5PADDING" with 192, giving a 192-bit key.
     */
    private byte[] cipherPbe(int mode, String pbeName, String input, byte[] salt, int iterations, char[] pass, byte[] data, byte[] iv, int keySize) throws IOException, NoSuchAlgorithmException {
        SecretKey pbeKey = null;
        BaseCipherSpi cipher = null;
        byte[] keyBytes = null;
        SecretKey cipherKey = null;
        byte[] result;
        try {
            try {
                String cipherName = CipherNames.getAlgorithm(input);
                // A keySize of -1 means "use the size CipherNames gives for this cipher". Any
                // other value, including zero, is passed through unchanged.
                int keyLen = keySize == -1 ? CipherNames.getKeySize(input) : keySize;
                PBEKeySpec pbeSpec = new PBEKeySpec(pass, salt, iterations, keyLen);
                AbstractSecretKeyFactory pbeSkf = ServiceFactory.createSecretKeyFactory(pbeName, this.libraryContext, this.providers, null);
                pbeKey = pbeSkf.engineGenerateSecret(pbeSpec);
                AbstractSecretKeyFactory skf = ServiceFactory.createSecretKeyFactory(cipherName, this.libraryContext, this.providers, null);
                keyBytes = pbeKey.getEncoded();
                cipherKey = skf.engineGenerateSecret(new SecretKeySpec(keyBytes, cipherName));
                IvParameterSpec spec = new IvParameterSpec(iv);
                cipher = (BaseCipherSpi) ServiceFactory.createCipher(cipherName, this.libraryContext, this.providers);
                cipher.engineSetMode(CipherNames.getMode(input));
                cipher.engineSetPadding(CipherNames.getPadding(input));
                cipher.engineInit(mode, cipherKey, spec, null);
                result = cipher.engineDoFinal(data, 0, data.length);
            } catch (BadPaddingException e) {
                IOException ioe = new IOException(err_decrypt_data);
                ioe.initCause(new UnrecoverableKeyException(err_invalid_password));
                throw ioe;
            } catch (NoSuchAlgorithmException e2) {
                throw e2;
            } catch (SecurityException e3) {
                throw e3;
            } catch (Exception e4) {
                throw new IOException(err_decrypt_data);
            }
        } catch (Throwable th) {
            if (cipher != null) {
                cipher.releaseCipher();
            }
            SensitiveData.clear(pbeKey);
            SensitiveData.clear(keyBytes);
            SensitiveData.clear(cipherKey);
            throw th;
        }
        cipher.releaseCipher();
        SensitiveData.clear(pbeKey);
        SensitiveData.clear(keyBytes);
        SensitiveData.clear(cipherKey);
        return result;
    }

    /**
     * Only an authenticated safe stored as plain Data is accepted. Its raw AuthenticatedSafe bytes
     * are returned so that engineLoad can verify the MAC over them once every content info has
     * been loaded.
     */
    private byte[] decryptAuthenticatedSafe(Asn1Value authSafe, char[] pass) throws IOException, NoSuchAlgorithmException {
        ObjectIdentifier2 oid = (ObjectIdentifier2) authSafe.withName("contentType");
        if (!oid.equals(ObjectIdentifier.DATA.toObjectIdentifier())) {
            throw new IOException(err_public_key_protection);
        }
        byte[] contents = ((AnyValue) authSafe.withName("content")).getEncodedCopy();
        byte[] plaintext = ((Asn1OctetString) Asn1Util.decode(OctetStringType.OCTET_STRING, contents, 0)).getBytes();
        CertChainCollector collector = new CertChainCollector(this);
        Asn1Value contentSeq = Asn1Util.decode("AuthenticatedSafe", plaintext, 0);
        for (int i = 0; i < contentSeq.size(); i++) {
            Asn1Value info = contentSeq.elementAt(i);
            loadContentInfo(info, pass, collector);
        }
        // Runs once, after all content infos have been read, so chains can be built from
        // certificates gathered across every bag.
        collectEntries(collector);
        return plaintext;
    }

    /**
     * PKCS12PBE encryption. The key is derived from the password alone, salt and count travel in
     * PBEParameterSpec, and the cipher is chosen by the algorithm OID string; 1 is
     * Cipher.ENCRYPT_MODE. Every failure becomes an IOException that keeps only the message. The
     * cipher is released and the key cleared both here and, on failure, in the outer handler.
     */
    private byte[] pbeEncrypt(ObjectIdentifier2 algorithm, byte[] salt, int iterations, char[] pass, byte[] data) throws IOException {
        SecretKey pbeKey = null;
        BaseCipherSpi cipher = null;
        byte[] result = null;
        try {
            try {
                PBEKeySpec pbeSpec = new PBEKeySpec(pass);
                AbstractSecretKeyFactory pbeSkf = ServiceFactory.createSecretKeyFactory("PKCS12PBE", this.libraryContext, this.providers, null);
                pbeKey = pbeSkf.engineGenerateSecret(pbeSpec);
                PBEParameterSpec parameters = new PBEParameterSpec(salt, iterations);
                cipher = (BaseCipherSpi) ServiceFactory.createCipher(algorithm.toString(), this.libraryContext, this.providers);
                cipher.engineInit(1, pbeKey, parameters, null);
                result = cipher.engineDoFinal(data, 0, data.length);
                if (cipher != null) {
                    cipher.releaseCipher();
                }
                SensitiveData.clear(pbeKey);
                return result;
            } catch (Exception e) {
                throw new IOException(e.getMessage());
            }
        } catch (Throwable th) {
            if (cipher != null) {
                cipher.releaseCipher();
            }
            SensitiveData.clear(pbeKey);
            throw th;
        }
    }

    /**
     * algorithmId is used only on the PKCS12PBE path. Every caller passes getEncryptionMode(), so
     * under PKCS12PBE that value is the PKCS12_PBE OID.
     */
    private byte[] encryptWith(ObjectIdentifier2 algorithmId, byte[] salt, int iterations, char[] pass, byte[] data, byte[] iv) throws IOException {
        if (getEncryptionMode() == ObjectIdentifier.PBES2) {
            return pbes2Encrypt(salt, iterations, pass, data, iv);
        }
        return pbeEncrypt(algorithmId, salt, iterations, pass, data);
    }

    /**
     * The decrypting counterpart of pbeEncrypt, with mode 2 meaning Cipher.DECRYPT_MODE. input
     * names the cipher, and callers pass the key's or content's algorithm OID as a string.
     * Failures map to exceptions the same way as in cipherPbe.
     */
    private byte[] pbeDecrypt(String pbeName, String input, byte[] salt, int iterations, char[] pass, byte[] data) throws IOException, NoSuchAlgorithmException {
        SecretKey pbeKey = null;
        BaseCipherSpi cipher = null;
        byte[] result = null;
        try {
            try {
                PBEKeySpec pbeSpec = new PBEKeySpec(pass);
                AbstractSecretKeyFactory pbeSkf = ServiceFactory.createSecretKeyFactory(pbeName, this.libraryContext, this.providers, null);
                pbeKey = pbeSkf.engineGenerateSecret(pbeSpec);
                PBEParameterSpec parameters = new PBEParameterSpec(salt, iterations);
                cipher = (BaseCipherSpi) ServiceFactory.createCipher(input, this.libraryContext, this.providers);
                cipher.engineInit(2, pbeKey, parameters, null);
                result = cipher.engineDoFinal(data, 0, data.length);
                if (cipher != null) {
                    cipher.releaseCipher();
                }
                SensitiveData.clear(pbeKey);
                return result;
            } catch (BadPaddingException e) {
                IOException ioe = new IOException(err_decrypt_data);
                ioe.initCause(new UnrecoverableKeyException(err_invalid_password));
                throw ioe;
            } catch (NoSuchAlgorithmException e2) {
                throw e2;
            } catch (SecurityException e3) {
                throw e3;
            } catch (Exception e4) {
                throw new IOException(err_decrypt_data);
            }
        } catch (Throwable th) {
            if (cipher != null) {
                cipher.releaseCipher();
            }
            SensitiveData.clear(pbeKey);
            throw th;
        }
    }

    private byte[] pbes2Decrypt(String pbeName, String input, byte[] salt, int iterations, char[] pass, byte[] data, byte[] iv, int keySize) throws IOException, NoSuchAlgorithmException {
        return cipherPbe(2, pbeName, input, salt, iterations, pass, data, iv, keySize);
    }

    /**
     * New PBES2 encryption always uses PBKDF2WithSHA1 with DES_EDE in CBC mode, PKCS5 padding and
     * a 192-bit key. Its block size is 8 bytes, matching the length randomIv returns.
     */
    private byte[] pbes2Encrypt(byte[] salt, int iterations, char[] pass, byte[] data, byte[] iv) throws IOException {
        try {
            return cipherPbe(1, "PBKDF2WithSHA1", "DES_EDE/CBC/PKCS5PADDING", salt, iterations, pass, data, iv, 192);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    /**
     * The MAC algorithm name is HMAC_ALGORITHM with the digest name appended; for example, storing
     * uses SHA1, giving "HmacPKCS12PBESHA1". The key comes from the password alone, and salt and
     * count reach the MAC through its init parameters. NoSuchAlgorithmException passes through
     * unchanged, and any other failure becomes an IOException.
     */
    private byte[] computeMac(byte[] input, String digestAlgorithm, byte[] salt, int iterations, char[] pass) throws IOException, NoSuchAlgorithmException {
        SecretKey secretKey = null;
        MacEngine hmac = null;
        try {
            try {
                PBEParameterSpec parameters = new PBEParameterSpec(salt, iterations);
                hmac = ServiceFactory.createMac(HMAC_ALGORITHM + digestAlgorithm, this.libraryContext, this.providers);
                PBEKeySpec pbeSpec = new PBEKeySpec(pass);
                AbstractSecretKeyFactory pbeSkf = ServiceFactory.createSecretKeyFactory(PBE_ALGORITHM, this.libraryContext, this.providers, null);
                secretKey = pbeSkf.engineGenerateSecret(pbeSpec);
                hmac.engineInit(secretKey, parameters);
                hmac.engineUpdate(input, 0, input.length);
                byte[] bytes = hmac.engineDoFinal();
                SensitiveData.clear(secretKey);
                hmac.clearSensitive();
                return bytes;
            } catch (NoSuchAlgorithmException e2) {
                throw e2;
            } catch (Exception e) {
                throw new IOException("Error performing Mac: " + e.getMessage());
            }
        } catch (Throwable th) {
            SensitiveData.clear(secretKey);
            if (hmac != null) {
                hmac.clearSensitive();
            }
            throw th;
        }
    }

    /**
     * Reads salt, count, IV, PRF, cipher and key length from the PBES2 parameters and decrypts the
     * encryptedContent. A missing encryptedContent is reported before any key derivation takes
     * place.
     */
    private byte[] decryptPbes2Content(char[] pass, Asn1Value info, AlgorithmIdentifier algIdent) throws IOException, NoSuchAlgorithmException {
        Pbes2Params pbes2Parameters = new Pbes2Params(algIdent.getParameters());
        Asn1OctetString encryptedContent = (Asn1OctetString) info.withName("encryptedContent");
        if (encryptedContent == null) {
            throw new IOException("No encrypted content is present.");
        }
        byte[] contents = encryptedContent.getBytes();
        int encodedKeyLength = pbes2Parameters.getKeyLength();
        // The encoded key length is in bytes; the key spec expects bits.
        int keySize = encodedKeyLength > 0 ? encodedKeyLength * 8 : encodedKeyLength;
        // For example, an encoded key length of 24 bytes becomes 192 bits. A length that is not
        // positive is passed on unchanged, and cipherPbe treats only -1 as "use the default size".
        return pbes2Decrypt(pbes2Parameters.getPrfName(), pbes2Parameters.getCipherName(), pbes2Parameters.getSalt(), pbes2Parameters.getIterationCount(), pass, contents, pbes2Parameters.getIv(), keySize);
    }

    /**
     * Returns a two-element array {friendlyName, localKeyId}, and both are null when the attribute
     * set is absent. Only the first value of each attribute is read, the friendly name is decoded
     * as a BMPString, and a later duplicate attribute overwrites an earlier one.
     */
    private Object[] parseBagAttributes(Asn1Value attributes) {
        if (attributes == null) {
            return new Object[2];
        }
        String friendlyName = null;
        byte[] localKeyId = null;
        for (int i = 0; i < attributes.size(); i++) {
            Asn1Value attribute = attributes.elementAt(i);
            ObjectIdentifier2 type = (ObjectIdentifier2) attribute.withName("type");
            Asn1Value values = attribute.withName("values");
            if (type.equals(ObjectIdentifier.FRIENDLY_NAME.toObjectIdentifier())) {
                if (values.size() != 0) {
                    byte[] bytes = ((AnyValue) values.elementAt(0)).getEncodedCopy();
                    UniversalStringValue ustr = (UniversalStringValue) Asn1Util.decode(CharacterStringType.BMP, bytes, 0);
                    friendlyName = ustr.toString();
                }
            } else if (type.equals(ObjectIdentifier.LOCAL_KEY_ID.toObjectIdentifier()) && values.size() != 0) {
                byte[] bytes2 = ((AnyValue) values.elementAt(0)).getEncodedCopy();
                localKeyId = ((Asn1OctetString) Asn1Util.decode(OctetStringType.OCTET_STRING, bytes2, 0)).getBytes();
            }
        }
        return new Object[]{friendlyName, localKeyId};
    }

    /**
     * The friendly name is always written from the entry's alias. A local key ID is added only
     * when the entry has attributes, which yields one or two attributes.
     */
    private Object[] bagAttributes(StoreEntry entry) {
        Object[] name = {ObjectIdentifier.FRIENDLY_NAME.toObjectIdentifier(), new Object[]{new UniversalStringValue(CharacterStringType.BMP, entry.getAlias())}};
        Asn1Value localKeyId = null;
        Asn1Value friendlyName = Asn1Util.build("PKCS12Attribute", name);
        if (entry.getAttributes() != null) {
            Object[] values = {ObjectIdentifier.LOCAL_KEY_ID.toObjectIdentifier(), new Object[]{new Asn1OctetString(entry.getAttributes().getBytes())}};
            localKeyId = Asn1Util.build("PKCS12Attribute", values);
        }
        return localKeyId == null ? new Object[]{friendlyName} : new Object[]{friendlyName, localKeyId};
    }

    /**
     * Returns {key entries, certificate entries}. Each key entry's chain is expanded into
     * certificate entries whose alias is the normalized subject DN. Only the first certificate,
     * the one at index 0, receives the key's local key ID, so a loader can pair it with the key.
     * Trusted-certificate entries are added as they are.
     */
    private List[] partitionEntries() {
        List privateKeys = new ArrayList();
        List certificates = new ArrayList();
        Iterator aliases = this.entries.keySet().iterator();
        while (aliases.hasNext()) {
            StoreEntry entry = (StoreEntry) this.entries.get(aliases.next());
            if (entry instanceof ProtectedKeyEntry) {
                privateKeys.add(entry);
                ProtectedKeyEntry pke = (ProtectedKeyEntry) entry;
                Certificate[] chain = pke.getCertificateChain();
                if (chain != null) {
                    for (int j = 0; j < chain.length; j++) {
                        X509Certificate cert = (X509Certificate) chain[j];
                        byte[] keyId = j == 0 ? pke.getAttributes().getBytes() : null;
                        certificates.add(new CertificateEntry(cert, normalizeAlias(cert.getSubjectX500Principal().getName()), keyId));
                    }
                } else {
                    continue;
                }
            } else if (entry instanceof CertificateEntry) {
                certificates.add(entry);
            }
        }
        return new List[]{privateKeys, certificates};
    }

    /**
     * The key bags go into a plain, unencrypted Data content. Each bag already holds an encrypted
     * key, so the content is not encrypted a second time.
     */
    private Asn1Value wrapKeyBags(List keys, char[] pass) throws IOException, CertificateEncodingException {
        Asn1Value safeContents = encodeSafeContents(keys, ObjectIdentifier.SHROUDED_KEY_BAG, pass);
        Object[] value = {ObjectIdentifier.DATA.toObjectIdentifier(), Asn1Util.build(OctetStringType.OCTET_STRING.withExplicitTag(Asn1Util.contextTag(0)), (Object) Asn1Util.encode(safeContents))};
        return Asn1Util.build("ContentInfo", value);
    }

    /**
     * For example, a null alias on the first call in the process yields "0" and the next yields
     * "1". A non-null alias is lowercased through normalizeAlias.
     */
    private String aliasOrDefault(String alias) {
        if (alias == null) {
            int i = aliasCounter;
            aliasCounter = i + 1;
            return String.valueOf(i);
        }
        return normalizeAlias(alias);
    }

    /**
     * Returns 8 random bytes under PBES2, one DES_EDE block. Under PKCS12PBE it returns null,
     * since no IV is passed to that cipher.
     */
    private byte[] randomIv() throws IOException {
        return getEncryptionMode() == ObjectIdentifier.PBES2 ? randomBytes(8) : null;
    }

    /**
     * Decrypts a PKCS12PBE-protected content. Salt and count come from the pkcs-12PbeParams, and
     * the algorithm OID itself selects the cipher.
     */
    private byte[] decryptPkcs12Content(char[] pass, Asn1Value info, AlgorithmIdentifier algIdent) throws IOException, NoSuchAlgorithmException {
        Asn1Value value = Asn1Util.decode("pkcs-12PbeParams", algIdent.getParameters(), 0);
        Pkcs12PbeParams pkcs12Parameters = new Pkcs12PbeParams(value);
        Asn1OctetString encryptedContent = (Asn1OctetString) info.withName("encryptedContent");
        if (encryptedContent == null) {
            throw new IOException("No encrypted content is present.");
        }
        byte[] contents = encryptedContent.getBytes();
        return pbeDecrypt("PKCS12PBE", algIdent.getOid().toString(), pkcs12Parameters.getSalt(), pkcs12Parameters.getIterationCount(), pass, contents);
    }

    private byte[] randomSalt() {
        return randomBytes(20);
    }

    /**
     * Guarantees each returned date is later than the one before it. For example, if the first
     * call happens at 1000 ms it returns 1000. Two more calls in that same millisecond return 1001
     * and 1002 while dateOffset grows to 3. A call at 1001 is then raised to 1000+3=1003, which
     * becomes the new lastDate, and dateOffset resets to 1.
     */
    private Date nextDate() {
        if (this.lastDate == null) {
            this.lastDate = new Date();
            return this.lastDate;
        }
        long now = System.currentTimeMillis();
        if (now == this.lastDate.getTime()) {
            now += this.dateOffset;
            this.dateOffset++;
        } else {
            if (now < this.lastDate.getTime() + this.dateOffset) {
                now = this.lastDate.getTime() + this.dateOffset;
            }
            this.lastDate = new Date(now);
            this.dateOffset = 1L;
        }
        return new Date(now);
    }

    /**
     * The global default is read on every call, so changing it between calls changes the scheme
     * used. The match ignores case, and any other value makes every encrypting path fail with an
     * IOException.
     */
    private ObjectIdentifier2 getEncryptionMode() throws IOException {
        if (FipsModuleLoader.getDefaultPbe().equalsIgnoreCase("PBES2")) {
            return ObjectIdentifier.PBES2;
        }
        if (FipsModuleLoader.getDefaultPbe().equalsIgnoreCase("PKCS12PBE")) {
            return ObjectIdentifier.PKCS12_PBE;
        }
        throw new IOException("Unsupported PBE format");
    }

    /**
     * Lowercases using the default locale. It is protected, so a subclass can change how aliases
     * are normalized.
     */
    protected String normalizeAlias(String alias) {
        return alias.toLowerCase();
    }

    protected void collectEntries(CertChainCollector collector) {
        collector.buildChains(this.entries);
    }

    /**
     * A decode failure is reported as a wrong password, because these bytes can be the output of
     * decryptEncryptedData. Bags of unknown types are ignored. A nested SafeContents bag is loaded
     * recursively with the same enabled flag, so unencrypted KeyBags are accepted only inside
     * encrypted content.
     */
    protected void loadSafeContents(byte[] bytes, CertChainCollector collector, char[] pass, boolean enabled) throws IOException {
        Asn1Value contentSeq;
        try {
            contentSeq = Asn1Util.decode("SafeContents", bytes, 0);
        } catch (Asn1Exception e) {
            IOException ioe = new IOException(err_invalid_password);
            ioe.initCause(new UnrecoverableKeyException());
            throw ioe;
        }
        for (int i = 0; i < contentSeq.size(); i++) {
            Asn1Value bag = contentSeq.elementAt(i);
            ObjectIdentifier2 bagId = (ObjectIdentifier2) bag.withName("bagId");
            AnyValue bagValue = (AnyValue) bag.withName("bagValue");
            Asn1Value bagAttributes = bag.withName("bagAttributes");
            if (bagId.equals(ObjectIdentifier.CERT_BAG.toObjectIdentifier())) {
                loadCertBag(bagValue, bagAttributes, collector);
            } else if (bagId.equals(ObjectIdentifier.SHROUDED_KEY_BAG.toObjectIdentifier())) {
                loadShroudedKeyBag(bagValue, bagAttributes);
            } else if (enabled && bagId.equals(ObjectIdentifier.KEY_BAG.toObjectIdentifier())) {
                loadKeyBag(bagValue, bagAttributes, pass);
            } else if (bagId.equals(ObjectIdentifier.SAFE_CONTENTS_BAG.toObjectIdentifier())) {
                byte[] safeBytes = bagValue.getEncodedCopy();
                loadSafeContents(safeBytes, collector, pass, enabled);
            }
        }
    }

    /**
     * Decrypts an EncryptedData content and loads its SafeContents with unencrypted KeyBags
     * enabled.
     */
    protected void loadAuthenticatedSafe(byte[] bytes, char[] pass, CertChainCollector collector) throws IOException, NoSuchAlgorithmException {
        byte[] inputBytes = decryptEncryptedData(bytes, pass);
        loadSafeContents(inputBytes, collector, pass, true);
    }

    /**
     * Only Data is accepted as the encrypted content type. The algorithm OID decides between PBES2
     * and the PKCS12PBE family.
     */
    protected byte[] decryptEncryptedData(byte[] data, char[] pass) throws IOException, NoSuchAlgorithmException {
        Asn1Value encryptedData = Asn1Util.decode("EncryptedData", data, 0);
        Asn1Value info = encryptedData.withName("encryptedContentInfo");
        ObjectIdentifier2 oid = (ObjectIdentifier2) info.withName("contentType");
        if (!oid.equals(ObjectIdentifier.DATA.toObjectIdentifier())) {
            throw new IOException("Only Data is supported as encrypted content.");
        }
        AlgorithmIdentifier algIdent = new AlgorithmIdentifier(info.withName("contentEncryptionAlgorithm"));
        return algIdent.getOid().equals(ObjectIdentifier.PBES2) ? decryptPbes2Content(pass, info, algIdent) : decryptPkcs12Content(pass, info, algIdent);
    }

    @Override // java.security.KeyStoreSpi
    public synchronized Enumeration engineAliases() {
        return new Hashtable(this.entries).keys();
    }

    @Override // java.security.KeyStoreSpi
    public synchronized boolean engineContainsAlias(String alias) {
        return this.entries.getEntry(alias) != null;
    }

    @Override // java.security.KeyStoreSpi
    public synchronized void engineDeleteEntry(String alias) {
        this.entries.removeEntry(alias);
    }

    @Override // java.security.KeyStoreSpi
    public synchronized Certificate engineGetCertificate(String alias) {
        StoreEntry entry = this.entries.getEntry(alias);
        if (entry == null) {
            return null;
        }
        return entry instanceof ProtectedKeyEntry ? ((ProtectedKeyEntry) entry).getCertificate() : ((CertificateEntry) entry).getCertificate();
    }

    @Override // java.security.KeyStoreSpi
    public synchronized String engineGetCertificateAlias(Certificate cert) {
        if (cert == null) {
            return null;
        }
        Iterator i = this.entries.keySet().iterator();
        while (i.hasNext()) {
            StoreEntry entry = (StoreEntry) this.entries.get(i.next());
            Certificate temp = entry instanceof ProtectedKeyEntry ? ((ProtectedKeyEntry) entry).getCertificate() : entry instanceof CertificateEntry ? ((CertificateEntry) entry).getCertificate() : null;
            if (cert.equals(temp)) {
                return entry.getAlias();
            }
        }
        return null;
    }

    @Override // java.security.KeyStoreSpi
    public synchronized Certificate[] engineGetCertificateChain(String alias) {
        StoreEntry entry = this.entries.getEntry(alias);
        return entry instanceof ProtectedKeyEntry ? ((ProtectedKeyEntry) entry).getCertificateChain() : null;
    }

    @Override // java.security.KeyStoreSpi
    public synchronized Date engineGetCreationDate(String alias) {
        StoreEntry entry = this.entries.getEntry(alias);
        if (entry == null) {
            return null;
        }
        return entry.getCreationDate();
    }

    @Override // java.security.KeyStoreSpi
    public synchronized Key engineGetKey(String alias, char[] password) throws NoSuchAlgorithmException, UnrecoverableKeyException {
        StoreEntry entry = this.entries.getEntry(alias);
        if (!(entry instanceof ProtectedKeyEntry)) {
            return null;
        }
        ProtectedKeyEntry pke = (ProtectedKeyEntry) entry;
        try {
            byte[] plain;
            if (pke.getAlgorithmOid().equals(ObjectIdentifier.PBES2)) {
                Pbes2Params pbes2Parameters = (Pbes2Params) pke.getPbeParams();
                plain = pbes2Decrypt(pbes2Parameters.getPrfName(), pbes2Parameters.getCipherName(), pbes2Parameters.getSalt(), pbes2Parameters.getIterationCount(), password, pke.getEncodedKey(), pbes2Parameters.getIv(), pbes2Parameters.getKeyLength() > 0 ? pbes2Parameters.getKeyLength() * 8 : -1);
            } else {
                plain = pbeDecrypt("PKCS12PBE", pke.getAlgorithmOid().toString(), pke.getPbeParams().getSalt(), pke.getPbeParams().getIterationCount(), password, pke.getEncodedKey());
            }
            String algName = keyAlgorithmName(plain);
            if (algName == null) {
                throw new UnrecoverableKeyException("Unsupported key.");
            }
            PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(plain);
            return ServiceFactory.createKeyFactory(algName, this.libraryContext, this.providers, null).engineGeneratePrivate(keySpec);
        } catch (IOException e) {
            throw new UnrecoverableKeyException(err_decrypt_key + e.getMessage());
        } catch (InvalidKeySpecException e2) {
            throw new UnrecoverableKeyException(err_decrypt_key + e2.getMessage());
        }
    }

    @Override // java.security.KeyStoreSpi
    public synchronized boolean engineIsCertificateEntry(String alias) {
        return this.entries.getEntry(alias) instanceof CertificateEntry;
    }

    @Override // java.security.KeyStoreSpi
    public synchronized boolean engineIsKeyEntry(String alias) {
        return this.entries.getEntry(alias) instanceof ProtectedKeyEntry;
    }

    @Override // java.security.KeyStoreSpi
    public synchronized void engineLoad(InputStream stream, char[] pass) throws IOException, NoSuchAlgorithmException {
        if (stream == null) {
            return;
        }
        this.entries.clear();
        try {
            byte[] inputBytes = Asn1Util.readAll(stream);
            Asn1Value pfx = Asn1Util.decode("PFX", inputBytes);
            if (((Asn1Integer) pfx.withName("version")).intValue() != 3) {
                throw new IOException("PKCS #12 keystore must be in V3 format.");
            }
            byte[] authSafe = decryptAuthenticatedSafe(pfx.withName("authSafe"), pass);
            if (pass != null) {
                Asn1Value macData = pfx.withName("macData");
                if (macData != null) {
                    verifyMac(authSafe, macData, pass);
                }
            }
        } catch (Asn1Exception e) {
            throw new IOException(err_decode_pkcs12);
        }
    }

    @Override // java.security.KeyStoreSpi
    public boolean engineProbe(InputStream stream) throws IOException {
        if (stream == null) {
            throw new NullPointerException("input stream must not be null");
        }
        DataInputStream din = stream instanceof DataInputStream ? (DataInputStream) stream : new DataInputStream(stream);
        if (KeyStoreProbe.looksLikeDer(din)) {
            return true;
        }
        try {
            byte[] input = Asn1Util.readAll(din);
            Asn1Util.decode("PFX", input);
            return true;
        } catch (Asn1Exception e) {
            return false;
        }
    }

    @Override // java.security.KeyStoreSpi
    public synchronized void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        StoreEntry entry = this.entries.getEntry(alias);
        if (entry != null && !(entry instanceof CertificateEntry)) {
            throw new KeyStoreException("Cannot override an entry which is not a trusted certificate entry.");
        }
        if (!(cert instanceof X509Certificate)) {
            throw new KeyStoreException("Unsupported certificate class. Expected java.security.cert.X509Certificate");
        }
        CertificateEntry certEntry = new CertificateEntry((X509Certificate) cert, normalizeAlias(alias), null);
        this.entries.putEntry(alias, certEntry);
    }

    @Override // java.security.KeyStoreSpi
    public synchronized void engineSetKeyEntry(String alias, Key key, char[] pass, Certificate[] chain) throws KeyStoreException {
        if (!(key instanceof PrivateKey)) {
            throw new KeyStoreException("Only PrivateKey storage is supported.");
        }
        if (pass == null || pass.length == 0) {
            throw new KeyStoreException("Password must be non-null and must not be of length 0.");
        }
        try {
            byte[] salt = randomSalt();
            byte[] iv = randomIv();
            byte[] data = encryptWith(getEncryptionMode(), salt, 1024, pass, key.getEncoded(), iv);
            ProtectedKeyEntry keyEntry = new ProtectedKeyEntry(alias, data, nextDate(), chain);
            keyEntry.setEncryptionParams(getEncryptionMode(), salt, 1024, iv);
            this.entries.putEntry(alias, keyEntry);
        } catch (IOException e) {
            throw new KeyStoreException(err_add_key + e.getMessage());
        }
    }

    @Override // java.security.KeyStoreSpi
    public synchronized void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        try {
            Asn1Value info = Asn1Util.decode("EncryptedPrivateKeyInfo", key, 0);
            AlgorithmIdentifier algId = new AlgorithmIdentifier(info.withName("encryptionAlgorithm"));
            byte[] b = ((Asn1OctetString) info.withName("encryptedData")).getBytes();
            ProtectedKeyEntry keyEntry = new ProtectedKeyEntry(normalizeAlias(alias), b, nextDate(), chain);
            keyEntry.loadKeyInfo(algId);
            this.entries.putEntry(alias, keyEntry);
        } catch (Asn1Exception ae) {
            throw new KeyStoreException("Input key bytes do not contain a valid EncryptedPrivateKeyInfo.");
        } catch (Exception e) {
            throw new KeyStoreException(err_add_key + e.getMessage());
        }
    }

    @Override // java.security.KeyStoreSpi
    public synchronized int engineSize() {
        return this.entries.size();
    }

    @Override // java.security.KeyStoreSpi
    public synchronized void engineStore(OutputStream stream, char[] pass) throws IOException, NoSuchAlgorithmException, CertificateEncodingException {
        Asn1Value macData;
        if (pass == null || pass.length == 0) {
            throw new IOException("Password must be non-null and must not be of length 0.");
        }
        List[] partitions = partitionEntries();
        Asn1Value keyBags = wrapKeyBags(partitions[0], pass);
        Asn1Value certBags = encryptSafeBags(partitions[1], pass);
        Object[] value = {keyBags, certBags};
        Asn1Value authSafe = Asn1Util.build("AuthenticatedSafe", value);
        byte[] encodedAuthSafe = Asn1Util.encode(authSafe);
        Object[] conentValue = {ObjectIdentifier.DATA.toObjectIdentifier(), Asn1Util.build((AsnType) OctetStringType.OCTET_STRING, (Object) encodedAuthSafe).withTag(Asn1Util.contextTag(0))};
        Asn1Value contentInfo = Asn1Util.build("ContentInfo", conentValue);
        // The MAC is optional and controlled globally. When enabled, it uses SHA1 with NULL
        // parameters in the DigestInfo, a fresh 20-byte salt and 1024 iterations, the same values
        // a later verifyMac reads back.
        if (FipsModuleLoader.isPkcs12OutputMac()) {
            byte[] salt = randomSalt();
            int iterations = 1024;
            byte[] mac = computeMac(encodedAuthSafe, DIGEST_ALGORITHM, salt, iterations, pass);
            Object[] digestInfo = {new Object[]{ObjectIdentifier.SHA1.toObjectIdentifier(), Asn1Util.build((AsnType) NullType.INSTANCE, (Object) null)}, mac};
            Object[] value3 = {digestInfo, salt, Integer.valueOf(iterations)};
            macData = Asn1Util.build("MacData", value3);
        } else {
            macData = null;
        }
        // Version 3 is the only version engineLoad accepts. The output is written in a single
        // call, and the stream is neither flushed nor closed here.
        Object[] value4 = {3, contentInfo, macData};
        Asn1Value pfx = Asn1Util.build("PFX", value4);
        byte[] outputBytes = Asn1Util.encode(pfx);
        stream.write(outputBytes);
    }
}
