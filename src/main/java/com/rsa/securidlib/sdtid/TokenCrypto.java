package com.rsa.securidlib.sdtid;

import com.rsa.primitives.Hasher;
import com.rsa.securidlib.crypto2.SealedSecret;
import com.rsa.securidlib.exceptions.DecryptFailException;
import com.rsa.securidlib.exceptions.EncryptFailException;
import com.rsa.securidlib.exceptions.InvalidParameterException;

import codec.base64.Base64Util;

import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Vector;

/**
 * Keys and MACs of a token file, with AES ciphers from a {@link CipherFactory}.
 * <p>
 * The password key is the AES CBC-MAC (zero key) of the password.
 * computeBatchMac and computeTokenMac derive the header MAC key
 * ({@link #batchKey}), the seed key base ({@link #headerKey}) and the token MAC
 * key ({@link #tokenKey}) from it by encrypting fixed labels, and return the
 * SHA-256 digest of the header (TKNHeader) or token (TKN) values, MAC elements
 * left out. A stored MAC (Base64) is the CBC-MAC of that digest under the MAC
 * key. The seed (Base64) is the AES-CTR encrypted 16-byte seed, counter block =
 * first 16 bytes of SHA-256 of the serial number, followed by the CBC-MAC of
 * seed and serial number under the same key.
 * <p>
 * CBC-MAC: last block of AES-CBC (zero IV) over the data padded with 0x80 and
 * zeros to a whole number of blocks.
 */
public final class TokenCrypto {

    /** MAC key of the header values, set by computeBatchMac. */
    public static byte[] batchKey = null;
    /** MAC key of the token values, set by computeTokenMac. */
    public static byte[] tokenKey = null;
    /** Base of the seed encryption keys, set by computeBatchMac. */
    public static byte[] headerKey = null;

    /**
     * Serves both as the zero IV of every CBC-MAC and as the key of the password MAC, so its
     * contents must never be changed.
     */
    private static final byte[] zeroBlock = new byte[16];

    /** The batch certificate whose files are accepted without checking the batch signature. */
    public final String certificate = "MIICNDCCAZ2gAwIBAgIUIILudJ+yBtR/n2RVejmPq6mYsm0wDQYJKoZIhvcNAQELBQAwKzEUMBIGA1UEAwwLVG9rZW4gQmF0Y2gxEzARBgNVBAoMClNlY3VySURMaWIwIBcNMjYxMjE0MDEzNjQ0WhgPMjEyNjExMjAwMTM2NDRaMCsxFDASBgNVBAMMC1Rva2VuIEJhdGNoMRMwEQYDVQQKDApTZWN1cklETGliMIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDADbfZEhD7vubbxDopFPTi+v67v2Nkg2C9Zhk4bsGQSXBDudsbkktR7Q19vx8jRk096EBf/HR5nyP9ug3tgzrzbbp9nO3iIJwcASKOIjcehmW0QizvtQDK9QSExeqV5lRVs8yn4NqtKlq0A8l9XM76jJbpGsootBWniglYQ6KCzQIDAQABo1MwUTAdBgNVHQ4EFgQUTD7lVekyDFYb90YgKuKk0238kgQwHwYDVR0jBBgwFoAUTD7lVekyDFYb90YgKuKk0238kgQwDwYDVR0TAQH/BAUwAwEB/zANBgkqhkiG9w0BAQsFAAOBgQBAMZXXADOTDjsNUs3wtKw4ovOrEQmnflqJ7UWUWQ8GAVMC+Bdw/cLIjJjAHFxwITaZVNC29heXa6as3l3XoaU1KkjUWrDsXUMuwsY4t3T7LvvXh/+W3GkikE4WahN6neT97enNqoId2eL5tNUelOhCr/LVddRbxZ0WCYIChZV6sg==";

    public TokenRecord record;
    private CipherFactory factory;

    /**
     * Both arguments are required; a null one fails here rather than later in a key or MAC step.
     */
    public TokenCrypto(TokenRecord record, CipherFactory factory) throws InvalidParameterException {
        if (record == null || factory == null) {
            throw new InvalidParameterException();
        }
        this.record = record;
        this.factory = factory;
    }

    /**
     * At least one padding byte is always added. For example, 5 bytes of data pad to 16 with 0x80
     * at index 5, 16 bytes pad to 32 with 0x80 at index 16, and empty data gives one block.
     */
    private byte[] cbcMac(byte[] key, byte[] data) throws EncryptFailException {
        byte[] padded = new byte[(data.length / 16 + 1) * 16];
        System.arraycopy(data, 0, padded, 0, data.length);
        padded[data.length] = (byte) 0x80;
        byte[] chain = factory.createCbcCipher(key, zeroBlock).encrypt(padded);
        // The padded copy holds the input, which may be a password or a seed, so it is wiped as
        // soon as the cipher is done with it.
        SealedSecret.wipeKey(padded);
        return Arrays.copyOfRange(chain, chain.length - 16, chain.length);
    }

    /**
     * The label fills one block, zero-filled or cut at 16 bytes. "HeaderMAC" fills 9 bytes and
     * "TokenEncrypt" 12, so the result is a single encrypted block.
     */
    private byte[] labelKey(byte[] key, String label) throws EncryptFailException, InvalidParameterException {
        byte[] block = new byte[16];
        byte[] text = label.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(text, 0, block, 0, Math.min(16, text.length));
        return factory.createEcbCipher(key).encrypt(block);
    }

    /**
     * With all=false the MAC elements are left out, so a MAC never covers itself. Line order
     * follows the query result, and an empty section hashes empty text.
     */
    private byte[] digest(String section) throws InvalidParameterException {
        Vector entries = record.query("", new String[] { section }, false);
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < entries.size(); i++) {
            ConfigEntry entry = (ConfigEntry) entries.get(i);
            text.append(entry.prefix).append('.').append(entry.name).append('=').append(entry.value).append('\n');
        }
        return new Hasher().hash(text.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The password key.
     */
    public final byte[] getDerivedKey(SealedSecret password) throws EncryptFailException {
        // A null password, or null plain data, is treated as empty input, so the key is the MAC of
        // a single padding block.
        byte[] pwd = password != null ? password.getPlainData() : null;
        if (pwd == null) {
            pwd = new byte[0];
        }
        byte[] key = cbcMac(zeroBlock, pwd);
        SealedSecret.wipeAll(pwd);
        return key;
    }

    /**
     * The keys are static and overwritten on every call, so this must run before headerKey or
     * batchKey is used, and the last call wins across all instances.
     */
    public final byte[] computeBatchMac(byte[] key) throws EncryptFailException, InvalidParameterException {
        batchKey = labelKey(key, "HeaderMAC");
        headerKey = labelKey(key, "TokenEncrypt");
        return digest("TKNHeader");
    }

    /**
     * Sets the static tokenKey, so it must run before the token MAC is verified with that key.
     */
    public final byte[] computeTokenMac(byte[] key) throws EncryptFailException, InvalidParameterException {
        tokenKey = labelKey(key, "TokenMAC");
        return digest("TKN");
    }

    /**
     * Compares the MAC of the digest with the stored element macName of the section.
     */
    public final void verifyMac(byte[] digest, byte[] key, String section, String macName)
            throws DecryptFailException, EncryptFailException, InvalidParameterException {
        // all=true is needed here, because the MAC element itself is the value being searched for.
        // Only the first entry with a matching name is used.
        Vector entries = record.query("", new String[] { section }, true);
        byte[] stored = null;
        for (int i = 0; i < entries.size() && stored == null; i++) {
            ConfigEntry entry = (ConfigEntry) entries.get(i);
            if (entry.name.equals(macName)) {
                stored = Base64Util.decode(entry.value.trim());
            }
        }
        // A missing MAC element and a mismatching MAC both fail the same way.
        if (stored == null || !Arrays.equals(stored, cbcMac(key, digest))) {
            throw new DecryptFailException();
        }
    }

    /**
     * Writes the seed key of a token into out: the CBC-MAC under the password
     * key of base key, label and serial number.
     */
    public final void computeSeedKey(byte[] out, String label, String serial, byte[] key, byte[] base)
            throws EncryptFailException {
        // The MAC input is base, then label, then serial. At most 16 bytes reach out; a shorter
        // out is cut, and a longer out keeps its remaining bytes.
        byte[] labelBytes = label.getBytes(StandardCharsets.US_ASCII);
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] data = new byte[base.length + labelBytes.length + serialBytes.length];
        System.arraycopy(base, 0, data, 0, base.length);
        System.arraycopy(labelBytes, 0, data, base.length, labelBytes.length);
        System.arraycopy(serialBytes, 0, data, base.length + labelBytes.length, serialBytes.length);
        byte[] mac = cbcMac(key, data);
        System.arraycopy(mac, 0, out, 0, Math.min(out.length, 16));
        SealedSecret.wipeKey(data);
        SealedSecret.wipeKey(mac);
    }

    /**
     * Decrypts the Base64 seed value and checks its MAC.
     */
    public final byte[] computeSeededMac(String seed, String serial, byte[] key)
            throws DecryptFailException, EncryptFailException, InvalidParameterException {
        // The blob must decode to exactly 32 bytes: 16 bytes of CTR ciphertext followed by a
        // 16-byte MAC.
        byte[] blob = seed != null ? Base64Util.decode(seed.trim()) : null;
        if (blob == null || blob.length != 32) {
            throw new InvalidParameterException();
        }
        byte[] serialBytes = serial.getBytes(StandardCharsets.US_ASCII);
        byte[] counter = Arrays.copyOf(new Hasher().hash(serialBytes), 16);
        byte[] plain = factory.createCtrCipher(key, counter).decrypt(Arrays.copyOf(blob, 16));
        // The MAC is checked over the decrypted seed followed by the serial, so a seed moved to
        // another serial fails.
        byte[] checked = new byte[16 + serialBytes.length];
        System.arraycopy(plain, 0, checked, 0, 16);
        System.arraycopy(serialBytes, 0, checked, 16, serialBytes.length);
        boolean valid = Arrays.equals(cbcMac(key, checked), Arrays.copyOfRange(blob, 16, 32));
        SealedSecret.wipeKey(checked);
        SealedSecret.wipeKey(blob);
        // On mismatch the plaintext is wiped before throwing; on success the caller receives plain
        // and is responsible for it.
        if (!valid) {
            SealedSecret.wipeKey(plain);
            throw new DecryptFailException();
        }
        return plain;
    }

    /**
     * Feeds one value of the signed sections into the batch signature.
     */
    public final void updateSignature(String prefix, String name, String value, Signature sig) throws SignatureException {
        // This uses the same line format as digest, so signed text and hashed text are built
        // alike.
        sig.update((prefix + "." + name + "=" + value + "\n").getBytes(StandardCharsets.UTF_8));
    }
}
