/*
 * Converts between RSA key specs and provider key objects for BaseKeyFactory. Private specs come
 * in CRT, multi-prime, modulus-and-exponent, PKCS#11 and PEM form, and public specs in
 * modulus-and-exponent and PKCS#11 form. Each is turned into a key builder or token key and then
 * wrapped by KeyWrapperFactory under this factory's algorithm name. toKeySpec goes the other way
 * and returns the spec class requested for the key's interface. A NullPointerException raised
 * while converting spec fields is reported as InvalidKeySpecException.
 */
package com.rsa.cryptoj.keys;

import com.rsa.crypto.AlgInputParams;
import com.rsa.crypto.Cipher;
import com.rsa.crypto.CryptoException;
import com.rsa.crypto.CryptoModule;
import com.rsa.crypto.InvalidAlgorithmParameterException;
import com.rsa.crypto.PasswordKey;
import com.rsa.jsafe.JSAFE_Exception;
import com.rsa.jsafe.provider.PKCS11EncodedKeySpec;
import com.rsa.jsafe.provider.PKCS11Key;
import com.rsa.jsafe.provider.PKCS11KeySpec;
import com.rsa.jsafe.provider.RSAPrivateKeyPEMSpec;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.RSAMultiPrimePrivateCrtKeySpec;
import java.security.spec.RSAOtherPrimeInfo;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.List;

/**
 * RSA (Rivest-Shamir-Adleman) key factory implementation.
 */
public class RsaKeyFactory extends BaseKeyFactory {
    /**
     * The caller supplies the crypto module, and the algorithm name is fixed to "RSA".
     */
    public RsaKeyFactory(SecurityContext sec, List algs, CryptoModule m) {
        super("RSA", sec, algs, m);
    }

    @Override
    protected boolean isKeyOfAlgorithm(java.security.Key key) {
        // A null key is not RSA; otherwise the algorithm string must equal "RSA" exactly, so "rsa"
        // fails.
        if (key == null) {
            return false;
        }

        return key.getAlgorithm().equals("RSA");
    }

    @Override
    PrivateKey generatePrivate(KeySpec spec)
        throws InvalidKeySpecException {
        com.rsa.crypto.PrivateKey priv;

        // Both CRT spec classes extend RSAPrivateKeySpec in the JDK, so they are tested before the
        // plain branch; this branch passes no extra primes.
        if (spec instanceof RSAPrivateCrtKeySpec) {
            try {
                RSAPrivateCrtKeySpec cpv = (RSAPrivateCrtKeySpec)spec;
                priv = keyBuilder.newRSAPrivateKey(
                    ByteUtil.toBytes(cpv.getModulus()),
                    ByteUtil.toBytes(cpv.getPublicExponent()),
                    ByteUtil.toBytes(cpv.getPrivateExponent()),
                    ByteUtil.toBytes(cpv.getPrimeP()),
                    ByteUtil.toBytes(cpv.getPrimeQ()),
                    ByteUtil.toBytes(cpv.getPrimeExponentP()),
                    ByteUtil.toBytes(cpv.getPrimeExponentQ()),
                    ByteUtil.toBytes(cpv.getCrtCoefficient()),
                    null);
            } catch (NullPointerException e) {
                // Any NullPointerException raised while reading the spec or building the key is
                // reported as an invalid spec.
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (spec instanceof RSAMultiPrimePrivateCrtKeySpec) {
            try {
                RSAMultiPrimePrivateCrtKeySpec cpv = (RSAMultiPrimePrivateCrtKeySpec)spec;
                // At most one extra prime is accepted, three primes in all; two or more extra
                // entries are refused.
                RSAOtherPrimeInfo[] oth = cpv.getOtherPrimeInfo();
                if (oth != null && oth.length > 1)
                    throw new InvalidKeySpecException(
                        "Multi-prime RSA keys with more than 3 primes is not supported.");
                byte[][] o3 = null;
                // A single extra prime is packed as a three-entry array of prime, exponent and CRT
                // coefficient; with a null or empty array, o3 stays null as in the CRT branch.
                if (oth != null && oth.length == 1) {
                    o3 = new byte[3][];
                    o3[0] = ByteUtil.toBytes(oth[0].getPrime());
                    o3[1] = ByteUtil.toBytes(oth[0].getExponent());
                    o3[2] = ByteUtil.toBytes(oth[0].getCrtCoefficient());
                }

                priv = keyBuilder.newRSAPrivateKey(
                    ByteUtil.toBytes(cpv.getModulus()),
                    ByteUtil.toBytes(cpv.getPublicExponent()),
                    ByteUtil.toBytes(cpv.getPrivateExponent()),
                    ByteUtil.toBytes(cpv.getPrimeP()),
                    ByteUtil.toBytes(cpv.getPrimeQ()),
                    ByteUtil.toBytes(cpv.getPrimeExponentP()),
                    ByteUtil.toBytes(cpv.getPrimeExponentQ()),
                    ByteUtil.toBytes(cpv.getCrtCoefficient()),
                    o3);
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        }
        else if (spec instanceof RSAPrivateKeySpec) {
            try {
                RSAPrivateKeySpec cpv = (RSAPrivateKeySpec)spec;
                priv = keyBuilder.newRSAPrivateKey(
                    ByteUtil.toBytes(cpv.getModulus()),
                    ByteUtil.toBytes(cpv.getPrivateExponent()));
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (spec instanceof PKCS11KeySpec || spec instanceof PKCS11EncodedKeySpec) {
            // Token-backed specs are resolved by PKCS11Keys as the primary private key and cast to
            // the module's private key type.
            priv = (com.rsa.crypto.PrivateKey)PKCS11Keys.decodeKey(cryptoModule, spec, KeyIdCodec.CLASS_PRIVATE,
                                                       KeyIdCodec.TYPE_PRIMARY);
        }
        else if (spec instanceof RSAPrivateKeyPEMSpec) {
            RSAPrivateKeyPEMSpec pemSpec = (RSAPrivateKeyPEMSpec)spec;
            byte[] prvBytes;
            // PEM data goes through SaltedBlob in a fixed order: salted blobs have their header
            // split off, with the name and 8-byte buffers discarded afterwards, unsalted blobs are
            // unwrapped, and both then have padding stripped.
            boolean salted = SaltedBlob.isSalted(pemSpec.getEncodedData());
            if (salted) {
                String[] tmp = new String[1];
                byte[] ts = new byte[8];
                prvBytes = SaltedBlob.splitHeader(pemSpec.getEncodedData(), tmp, ts);
            }
            else {
                prvBytes = SaltedBlob.unwrap(pemSpec.getEncodedData());
            }
            prvBytes = SaltedBlob.stripPadding(prvBytes);
            if (salted) {
                try {
                    // The salt and algorithm name are read again from the original encoding, and
                    // the name becomes a PBKDF cipher name with the salt set in the parameters.
                    AlgInputParams pbkd2Params = cryptoModule.newAlgInputParams();
                    byte[] salt = new byte[8];
                    String prvAlg = SaltedBlob.extractSalt(pemSpec.getEncodedData(), salt);
                    pbkd2Params.set("salt", salt);
                    prvAlg = AlgorithmNames.buildPbkdfName(ParamStrings.splitOnSlash(prvAlg), pbkd2Params);
                    Cipher c = cryptoModule.newSymmetricCipher(prvAlg);
                    // A salted blob without a password is refused before any key is built.
                    if (pemSpec.getPassword() == null)
                        throw new InvalidKeySpecException("Invalid key spec.");
                    PasswordKey k = cryptoModule.getKeyBuilder().newPasswordKey(pemSpec.getPassword(),
                                                                                0,
                                                                                pemSpec.getPassword().length);
                    // The output buffer is sized by the cipher for the whole input; update writes
                    // n bytes and doFinal continues at offset n, and the whole buffer then
                    // replaces prvBytes.
                    byte[] b = new byte[c.getOutputSize(prvBytes.length)];
                    c.init(2, k, pbkd2Params, RandomSource.getRandom());
                    int n = c.update(prvBytes, 0, prvBytes.length, b, 0);
                    c.doFinal(b, n);
                    prvBytes = b;
                }
                catch (CryptoException e) {
                    // Both module and toolkit exceptions are wrapped so the cause is kept.
                    throw new InvalidKeySpecException(e);
                }
                catch (JSAFE_Exception e) {
                    throw new InvalidKeySpecException(e);
                }
            }

            // Unpadding applies to salted and unsalted data alike, and the result is decoded as a
            // private key from offset 0.
            prvBytes = SaltedBlob.unpad(prvBytes);
            try {
                priv = KeyCodec.decodePrivateKey(prvBytes, 0, cryptoModule);
            } catch (InvalidAlgorithmParameterException ex) {
                // A parameter exception from the decoder means the key type in the data is not
                // recognized.
                throw new InvalidKeySpecException("Unknown key data type.");
            }
        } else
            throw new InvalidKeySpecException("Invalid key spec.");

        // Every successful branch ends here, wrapping the module key as a
        // java.security.PrivateKey.
        return KeyWrapperFactory.createPrivateKey(algorithm, priv, cryptoModule);
    }

    @Override
    PublicKey generatePublic(KeySpec spec)
        throws InvalidKeySpecException {
        com.rsa.crypto.PublicKey pub;

        // Only modulus-and-exponent specs and PKCS#11 specs are accepted for public keys.
        if (spec instanceof RSAPublicKeySpec) {
            try {
                RSAPublicKeySpec cpv = (RSAPublicKeySpec)spec;
                pub = keyBuilder.newRSAPublicKey(
                    ByteUtil.toBytes(cpv.getModulus()),
                    ByteUtil.toBytes(cpv.getPublicExponent()));
            } catch (NullPointerException e) {
                throw new InvalidKeySpecException("Invalid key spec.");
            }
        } else if (spec instanceof PKCS11KeySpec || spec instanceof PKCS11EncodedKeySpec) {
            // PKCS#11 specs are resolved as the primary public key on the token.
            pub = (com.rsa.crypto.PublicKey)PKCS11Keys.decodeKey(cryptoModule, spec, KeyIdCodec.CLASS_PUBLIC,
                                                     KeyIdCodec.TYPE_PRIMARY);
        } else
            throw new InvalidKeySpecException("Invalid key spec.");

        return KeyWrapperFactory.createPublicKey(algorithm, pub, cryptoModule);
    }

    @Override
    KeySpec toKeySpec(java.security.Key key, Class keySpec)
        throws InvalidKeySpecException {
        java.security.interfaces.RSAPrivateCrtKey rPriv;
        java.security.interfaces.RSAPrivateKey priv;
        java.security.interfaces.RSAPublicKey rpub;

        // A spec is returned only when the key's interface matches and the requested class is
        // exactly the named one, since == is used; a subclass of a spec class is refused.
        if (key instanceof java.security.interfaces.RSAPublicKey &&
            keySpec == RSAPublicKeySpec.class) {
            rpub = (java.security.interfaces.RSAPublicKey)key;

            return new RSAPublicKeySpec(rpub.getModulus(),
                                        rpub.getPublicExponent());
        } else if (key instanceof java.security.interfaces.RSAPrivateKey &&
                   keySpec == RSAPrivateKeySpec.class) {
            // A CRT key asked for RSAPrivateKeySpec also lands here, because RSAPrivateCrtKey
            // extends RSAPrivateKey, and it gets only the modulus and private exponent.
            priv = (java.security.interfaces.RSAPrivateKey)key;

            return new RSAPrivateKeySpec(priv.getModulus(),
                                         priv.getPrivateExponent());

        } else if (key instanceof java.security.interfaces.RSAPrivateCrtKey &&
                   keySpec == RSAPrivateCrtKeySpec.class) {
            rPriv = (java.security.interfaces.RSAPrivateCrtKey)key;

            return new RSAPrivateCrtKeySpec(rPriv.getModulus(),
                                            rPriv.getPublicExponent(),
                                            rPriv.getPrivateExponent(),
                                            rPriv.getPrimeP(),
                                            rPriv.getPrimeQ(),
                                            rPriv.getPrimeExponentP(),
                                            rPriv.getPrimeExponentQ(),
                                            rPriv.getCrtCoefficient());
        } else if (key instanceof PKCS11Key && keySpec == PKCS11KeySpec.class) {
            // PKCS#11 keys yield either a reference by manufacturer ID and key ID, or their
            // encoding, depending on the requested class.
            PKCS11Key pKey = (PKCS11Key)key;
            return new PKCS11KeySpec(pKey.getManufacturerId(), pKey.getKeyId());
        } else if (key instanceof PKCS11Key && keySpec == PKCS11EncodedKeySpec.class) {
            PKCS11Key pKey = (PKCS11Key)key;
            return new PKCS11EncodedKeySpec(pKey.getEncoded());
        } else
            throw new InvalidKeySpecException("Invalid key spec.");
    }
}
